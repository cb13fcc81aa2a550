/*
 * Holds a name and two check states for one row.
 */
package com.video.polomeeting;

class Item {
	String name;
	Boolean checked;
	Boolean audioChecked;
}
