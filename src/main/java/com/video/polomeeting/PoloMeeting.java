package com.video.polomeeting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps all meeting state in the activity itself; most dialogs are built afresh each time they are
 * shown, and they read and write these fields.
 */
public class PoloMeeting extends Activity {
	    /**
	     * 1 when the open camera is front-facing, 0 otherwise; set by surfaceCreated and read by
	     * the static rotateYUV240SP and by the video settings dialog to tell whether the chosen
	     * camera differs from the open one.
	     */
	    private static int isFrontCamera = 0;
	    private Camera mCamera = null;
	    private SurfaceView sf;
	    private SurfaceHolder sfh;
	    private Spinner spinner;
	    /**
	     * Started in SendVideoAudioSetting and stopped in onStop.
	     */
	    public AudioBase audioBase;
	    EditText m_beforeMsg_edit;
	    byte[] compressedVoice;
	    /**
	     * Allocated once at 960 bytes in SendVideoAudioSetting and handed to deliverAudioSetting.
	     */
	    byte[] mAudioBuffer;
	    /**
	     * Taken from the remote surface frame in SendVideoFPSetting; they size every remote pixel
	     * buffer and bitmap.
	     */
	    int surface_width,surface_height;
	    int cameraID;
	    private String m_ip, m_password;
	    public String m_username;
	    /**
	     * Chat transcript: joins, leaves, sent and received messages are appended here and message
	     * 5 copies it into the text views.
	     */
	    public String m_msg;
	    private int m_port;
	    private int m_roomID;
	    private boolean m_savepw_cb;
	    private EditText m_edit;
	    /**
	     * Null means no preview callback is installed; the user dialog buttons install one only in
	     * that case, and surfaceDestroyed resets it to null.
	     */
	    previewCallback m_previewCallback = null;
	    EditText m_send_msg_edit;
	    ListView lv;
	    private Spinner videoID_spinner, videoFBL_spinner, videoFPS_spinner,videoQuality_spinner;
	    private ArrayAdapter<String> adapter;
	    /**
	     * The four spinner lists are cleared and refilled each time the settings dialog opens, and
	     * the preferences store positions in them, not values, so reordering entries changes what
	     * saved settings mean: a saved sel_videoFBL of "3" selects 640*480.
	     */
	    ArrayList<String> List_videoID = new ArrayList<String>();
	    ArrayList<String> List_videoFBL = new ArrayList<String>();
	    ArrayList<String> List_videoFPS = new ArrayList<String>();
	    ArrayList<String> List_videoQuality = new ArrayList<String>();
	    /**
	     * Snapshot of List_usernames taken when GetPlayerData reports the end of the list; it
	     * seeds the items of the user dialog.
	     */
	    private String[] usernames = {};
	    ArrayList<String> List_usernames = new ArrayList<String>();
	    /**
	     * rooms and rooms_ID are parallel arrays built together in GetRoomData, so the index the
	     * room dialog reports picks the ID at the same index.
	     */
	    private String[] rooms = {};
	    ArrayList<String> List_rooms = new ArrayList<String>();
	    private Integer[] rooms_ID = {};
	    ArrayList<Integer> List_rooms_ID = new ArrayList<Integer>();
	    /**
	     * One RGB_565 pixel buffer per quadrant, created on first use at surface width times
	     * height times 2 bytes; an 800x480 surface gives 768000 bytes.
	     */
	    byte[] mPixel = null;
	    byte[] mPixel1 = null;
	    byte[] mPixel2 = null;
	    byte[] mPixel3 = null;
	    /**
	     * Counts videos assigned since the last reset; SendVideoFPSetting takes it modulo 4 as the
	     * quadrant, so a fifth video (value 4) reuses quadrant 0.
	     */
	    int selVideoNumber = 0;
	    /**
	     * buffer[i] wraps the pixel array of quadrant i, and VideoBit[i] is the bitmap of the same
	     * size that the handler copies it into.
	     */
	    ByteBuffer buffer[] = new ByteBuffer[4];
	    Bitmap VideoBit[] = new Bitmap[4];
	    PCMAudioTrack pcmAudioTrack = null;
	    /**
	     * Back-key counter shared by the room, user and login dialogs; the action fires when it
	     * reaches 2 and it is then reset.
	     */
	    int click_count = 0;
	    PlayerListAdapter sel_adapter;
	    /**
	     * Rows of the user dialog with their video and audio ticks; null until the dialog is first
	     * built for the chosen room.
	     */
	    List<Item> items = null;
	    /**
	     * Users this client has sent selectPlayer for, kept so that a later untick can send the
	     * matching unSelectPlayer exactly once.
	     */
	    ArrayList<String> List_selVideoUsernames = new ArrayList<String>();
	    ArrayList<String> List_selAudioUsernames = new ArrayList<String>();
	    /**
	     * Split-screen labels shown by SettingFP, which compares the chosen label's text to decide
	     * the layout.
	     */
	    String[] fps = {};
	    ArrayList<String> List_fps = new ArrayList<String>();
	    /**
	     * Users reported by SelLoginPlayerData; they decide the initial ticks when the user dialog
	     * is built.
	     */
	    ArrayList<String> List_selLoginVideoUsernames = new ArrayList<String>();
	    ArrayList<String> List_selLoginAudioUsernames = new ArrayList<String>();
	    GridView toolbarGrid;	/* 主功能菜单按钮 */
	    /**
	     * Icons and names are parallel to each other and to the TOOLBAR_ITEM constants, which are
	     * the grid positions handled in onCreate.
	     */
	    int[] menu_toolbar_image_array = { R.drawable.controlbar_homepage,
			R.drawable.controlbar_backward_enable,
			R.drawable.controlbar_forward_enable,
			R.drawable.controlbar_window,
			R.drawable.controlbar_showtype_list };
	    String[] menu_toolbar_name_array = { "用户", "视频", "分屏", "文字","退出" };
	    private final int TOOLBAR_ITEM_USERS = 0;
	    private final int TOOLBAR_ITEM_VIDEO = 1;
	    private final int TOOLBAR_ITEM_SPLIT = 2;
	    private final int TOOLBAR_ITEM_TEXT = 3;
	    private final int TOOLBAR_ITEM_EXIT = 4;
	    SharedPreferences preferences;
	    private Thread recordThread;
	    public Context mContext;
	    
	    
	   
	/**
	 * Implemented in the polomeeting library loaded by the static block below.
	 */
	public native void closeFromJNI();
	private native void videoSetting(int width,int height,int frameRate,int quality);
	private native void sendVideo(byte[] videoData);
	public native void sendInvalideSF();
	private native void deliverVideoCaptureSetting(int width, int height,int frameRate, int quality);
	private native void deliverVideoSetting(byte[] pixels, int width, int height,String playerName,int subScreenID);
	private native void deliverVideoFP(int videoFPStyle);//视频分屏
	public native void getAudioMixBuffer();
	private native void deliverAudioSetting(byte[] audioData);
	private native void selectPlayer(String playerName, int isVideo);
	private native void unSelectPlayer(String playerName, int isVideo);
	private native void sendSelRoomID(int roomID);
	private native void interfaceSetEnv(String ip, int port, String username, String password);
	private native void sendMsgData(String toName, String msg,int msg_length, String fromName,int roomID);
	public native void sendAudio(byte[] audioData);
	public native String stringFromJNI();
	
	static {
		 // A load failure is only logged, so the activity still starts, and each native call would
		 // then throw UnsatisfiedLinkError.
		 try {  
	            System.loadLibrary("polomeeting");  
	            Log.d("FFMpeg", "polomeeting "); 
	        } catch (UnsatisfiedLinkError e) {  
	            Log.d("FFMpeg", "Couldn't load lib: ");  
	        }  
	}
	
	
	  
	 /**
	  * Posts message 4 so the frame in the pixel buffers is drawn on the handler's thread; fpStyle
	  * 0 draws buffer 0 over the whole surface and 1 draws the quadrant given by position, 0 to 3.
	  */
	 public void Graw(int fpStyle,int position) {
		    
			Message msg = handler.obtainMessage();
			msg.what = 4;
			msg.arg1 = fpStyle;
			msg.arg2 = position;
			handler.sendMessageDelayed(msg,0);
	 	
	}
	
	 /**
	  * Posts message 3, which rebuilds the layout and shows the network-lost dialog.
	  */
	 public void NetError() {
		    
			Message msg = handler.obtainMessage();
			msg.what = 3;
		    handler.sendMessage(msg);
	 	
	}
	 
	 /**
	  * Posts message 6 with a 100 ms delay; the handler then paints the remote surface black
	  * through DrawSF.
	  */
	 public void InvalideSF()
	 {
		 
		    Message msg = handler.obtainMessage();
			msg.what = 6;
			handler.sendMessageDelayed(msg, 100);
	 }
	 
	 
	 /**
	  * lockCanvas(null) locks the whole remote surface, so every quadrant is painted black.
	  */
	 public void DrawSF()
	 {
		 Canvas canvas = sfh.lockCanvas(null);
		 canvas.drawColor(Color.BLACK);
         sfh.unlockCanvasAndPost(canvas);
	 }
	 
	 public void MusicPlay(int iOut) {
		
	 }
	 
	 /**
	  * Posts message 7 so CreateErrorDlg shows the dialog for this tag on the handler's thread.
	  */
	 public void SendPassWord(int tag) {
		 
		    Message msg = handler.obtainMessage();
			msg.what = 7;
			msg.arg1 = tag;
			handler.sendMessage(msg);
	
	}
	 
	 /**
	  * Tag 1 is a wrong password, 0 a duplicate user name and 2 a failed server connection; any
	  * other tag gets a dialog with a title and no message. Confirming returns to the login
	  * dialog.
	  */
	 public void CreateErrorDlg(int tag) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			if(tag == 1)
				builder.setMessage("用户密码错误");
			else if(tag == 0)
				builder.setMessage("用户名重复");
			else if(tag == 2)
				builder.setMessage("MCU服务器连接失败");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							CreateLoginDialog();
						}
					});
			
			builder.show();
	 	
	}
	 
	    /**
	     * Confirming returns to the login dialog; cancelling closes the native session, stops the
	     * audio track's loop flag and ends the process.
	     */
	    public void CreateNetError() {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("PoloMeeting视频会议系统");
			builder.setMessage("网络已经断开,请重新打开PoloMeeting");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							CreateLoginDialog();
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							closeFromJNI();
							if (pcmAudioTrack != null)
								pcmAudioTrack.m_keep_running = false;
							System.exit(0);
						}
					});
			builder.show();
	 	
	}
	    
	    /**
	     * The split count is chosen by label text: the one-screen label sends 0, the four-screen
	     * label sends 1 and also calls sendInvalideSF.
	     */
	    public void SettingFP() {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请选择视频分屏数");
			builder.setItems(fps, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					if(fps[which].equals("一分屏"))
						deliverVideoFP(0);
					else if(fps[which].equals("四分屏"))
					{
						deliverVideoFP(1);
					    sendInvalideSF();
					}
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
	    }
	    
	    /**
	     * Each spinner is restored from its saved position; on confirm the chosen labels are
	     * turned into numbers, their positions are saved, the camera is reopened if another one
	     * was picked, and the new capture settings are applied.
	     */
	    public void CreateVideoSettingDialog() {
			    LayoutInflater factory = LayoutInflater.from(this);
			    final View view = factory.inflate(R.layout.videosetting, null);
			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setTitle("本地视频设置");
			    builder.setView(view); 
			    videoID_spinner= (Spinner)view.findViewById(R.id.videoID_spinner);	
			    List_videoID.clear();
			    List_videoID.add("前摄像头");
			    List_videoID.add("后摄像头");
			    adapter = new ArrayAdapter<String>(PoloMeeting.this,R.layout.spinneritem,R.id.textViewForItem,List_videoID); 
				videoID_spinner.setAdapter(adapter);
				SpinnerSelectedListener spinnerSel = new SpinnerSelectedListener(videoID_spinner);
				videoID_spinner.setOnItemSelectedListener(spinnerSel);	
			    // Positions are stored as strings, so the saved text is parsed back; with nothing
			    // saved the default "0" selects the first entry.
			    videoID_spinner.setSelection(Integer.valueOf(preferences.getString("sel_videoID", "0")));
			    
			    videoFBL_spinner= (Spinner)view.findViewById(R.id.videoFBLspinner);	
			    List_videoFBL.clear();
			    List_videoFBL.add("320*240");
			    List_videoFBL.add("352*288");
			    List_videoFBL.add("176*144");
			    List_videoFBL.add("640*480");
			    adapter = new ArrayAdapter<String>(PoloMeeting.this,R.layout.spinneritem,R.id.textViewForItem,List_videoFBL); 
				videoFBL_spinner.setAdapter(adapter);
				SpinnerSelectedListener spinnerSelFBL = new SpinnerSelectedListener(videoFBL_spinner);
				videoFBL_spinner.setOnItemSelectedListener(spinnerSelFBL);	
			    videoFBL_spinner.setSelection(Integer.valueOf(preferences.getString("sel_videoFBL", "0")));
			    
			    videoFPS_spinner= (Spinner)view.findViewById(R.id.videofps_spinner);	
			    List_videoFPS.clear();
			    List_videoFPS.add("10");
			    List_videoFPS.add("8");
			    List_videoFPS.add("6");
			    List_videoFPS.add("4");
			    List_videoFPS.add("2");
			    adapter = new ArrayAdapter<String>(PoloMeeting.this,R.layout.spinneritem,R.id.textViewForItem,List_videoFPS); 
				videoFPS_spinner.setAdapter(adapter);
				SpinnerSelectedListener spinnerSelFPS = new SpinnerSelectedListener(videoFPS_spinner);
				videoFPS_spinner.setOnItemSelectedListener(spinnerSelFPS);	
			    videoFPS_spinner.setSelection(Integer.valueOf(preferences.getString("sel_videoFPS", "0")));
			    
			    videoQuality_spinner= (Spinner)view.findViewById(R.id.videoQuality_spinner);	
			    List_videoQuality.clear();
			    List_videoQuality.add("9");
			    List_videoQuality.add("6");
			    List_videoQuality.add("3");
			    adapter = new ArrayAdapter<String>(PoloMeeting.this,R.layout.spinneritem,R.id.textViewForItem,List_videoQuality); 
			    videoQuality_spinner.setAdapter(adapter);
				SpinnerSelectedListener spinnerSelQuality = new SpinnerSelectedListener(videoQuality_spinner);
				videoQuality_spinner.setOnItemSelectedListener(spinnerSelQuality);	
				videoQuality_spinner.setSelection(Integer.valueOf(preferences.getString("sel_videoQuality", "0")));
			    
			    builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int whichButton) {
				
					  // Starting values, used for any size whose label matches none of the
					  // branches below.
					  int videoID_int = 0;
					  int videoFBL_width = 320;
					  int videoFBL_heigth = 240;
					  int fps = 10;
					  int quality= 3;
					  String videoID_str = (String)videoID_spinner.getSelectedItem();
					  Editor editor = preferences.edit();
					  // 0 means the front camera and 1 the back one, the same scale used with
					  // isFrontCamera below.
					  if(videoID_str.equals("前摄像头"))
						  videoID_int = 0;
					  else
						  videoID_int = 1;
					  editor.putString("sel_videoID", String.valueOf(videoID_spinner.getSelectedItemPosition()));
					  editor.commit();
					  
					  String videoFBL_str = (String)videoFBL_spinner.getSelectedItem();
					  
					  // The size comes from the exact label text, and the position is saved only
					  // when a label matched.
					  if(videoFBL_str.equals("320*240"))
					  {
						  videoFBL_width=320;
						  videoFBL_heigth=240;
						  editor.putString("sel_videoFBL", String.valueOf(videoFBL_spinner.getSelectedItemPosition()));
						  editor.commit();
					  }
					  else if(videoFBL_str.equals("352*288"))
					  {
						  videoFBL_width=352;
						  videoFBL_heigth=288;
						  editor.putString("sel_videoFBL", String.valueOf(videoFBL_spinner.getSelectedItemPosition()));
						  editor.commit();
					  }
					  else if(videoFBL_str.equals("176*144"))
					  {
						  videoFBL_width=176;
						  videoFBL_heigth=144;
						  editor.putString("sel_videoFBL", String.valueOf(videoFBL_spinner.getSelectedItemPosition()));
						  editor.commit();
					  }
					  else if(videoFBL_str.equals("640*480"))
					  {
						  videoFBL_width=640;
						  videoFBL_heigth=480;
						  editor.putString("sel_videoFBL", String.valueOf(videoFBL_spinner.getSelectedItemPosition()));
						  editor.commit();
					  }
					  
					  String fps_str = (String)videoFPS_spinner.getSelectedItem();
					   // The label is the number itself, so "8" gives 8 frames per second.
					   fps = Integer.valueOf(fps_str);
					   editor.putString("sel_videoFPS", String.valueOf(videoFPS_spinner.getSelectedItemPosition()));
					   editor.commit();
					   
					   String quality_str = (String)videoQuality_spinner.getSelectedItem();
					   quality = Integer.valueOf(quality_str);
					   editor.putString("sel_videoQuality", String.valueOf(videoQuality_spinner.getSelectedItemPosition()));
					   editor.commit();
					
					   // Another camera is opened through the surface callback, which reads the saved
					   // choice.
					   if(mCamera != null && videoID_int != 1 - isFrontCamera)
					   {
						   // A fresh instance serves because the callback methods work on the
						   // activity's fields and mSurfaceHolder, not on state of their own.
						   SurfaceHolderCallback callback = new SurfaceHolderCallback();
						   callback.surfaceDestroyed(mSurfaceHolder);
						   callback.surfaceCreated(mSurfaceHolder);
					   }
					   // Runs after a reopen so the new camera gets the chosen size, rate and
					   // quality.
					   SetCameraSetting(videoFBL_width,videoFBL_heigth,fps,quality);
			    }
			   });
			
			   builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			    });
			    AlertDialog alertDia = builder.create();
			    alertDia.show();
			 
	    }
	    
	    /**
	     * Expects mCamera to be open; preview is stopped while the parameters change, then
	     * restarted with a new preview callback.
	     */
	    public void SetCameraSetting(int width, int height, int fps,int quality){
	    	mCamera.stopPreview();
	    	
	    	Camera.Parameters p = mCamera.getParameters();
			// NV21 gives width*height*1.5 bytes per frame, the length onPreviewFrame checks before
			// rotating.
			p.setPreviewFormat(ImageFormat.NV21);
			p.setPreviewSize(width, height);
			p.setPreviewFrameRate(fps);
		    mCamera.setParameters(p);
		    // Height and width are passed swapped because rotateYUV240SP turns each frame so its
		    // width becomes the camera's height: 320x240 capture is sent as 240 wide and 320 high.
		    videoSetting(height,width,fps,quality);
			mCamera.startPreview();
			// Replaces any earlier callback, so only one instance receives frames.
			m_previewCallback =  new previewCallback();
			mCamera.setPreviewCallback(m_previewCallback);
		
	    }
	    
	    
	    /**
	     * Shows everyone in the room with video and audio ticks; confirming sends select and
	     * unselect requests for the changes, chooses one or four screens and assigns quadrants,
	     * and either button starts audio and the camera preview.
	     */
	    public void CreatePlayerDialog(){
	    	
	    	LayoutInflater factory = LayoutInflater.from(this);
	    	final View view = factory.inflate(R.layout.playerselect, null);
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle("选择音视频");
		    builder.setView(view); 
		    lv = (ListView)view.findViewById(R.id.listview_main);
		    // The list is built once per room. After that, joins, leaves and remote selection changes
		    // update items through SetMsg, SelLoginPlayerData and SelPlayerData.
		    if(items == null)
		    {
		    items  = new ArrayList<Item>();
		    // Initial ticks come from the selections reported at login.
		    for (int i = 0; i < usernames.length; i++) {
				Item item = new Item();
				item.name = usernames[i];
				if(List_selLoginVideoUsernames.contains(usernames[i]))
					item.checked = true;
				else
				    item.checked = false;
				if(List_selLoginAudioUsernames.contains(usernames[i]))
					item.audioChecked = true;
				else
				    item.audioChecked = false;
				items.add(item);
		    }
		    }
		    // The count in the title is the current size of items.
		    String titile = "请选择音视频" + "(人数：" + String.valueOf(items.size()) + ")";
            builder.setTitle(titile);
		    sel_adapter = new PlayerListAdapter( items, view.getContext()) ;
		    lv.setAdapter(sel_adapter);
		    lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A tap flips video and audio together, so each row's two ticks move in step
					// unless they already differed.
					items.get(position).checked = !items.get(position).checked;	
					items.get(position).audioChecked = !items.get(position).audioChecked;	
					sel_adapter.notifyDataSetChanged();
				}
			});
		    
		    builder.setPositiveButton("确定", new DialogInterface.OnClickListener()  {     
	        public void onClick(DialogInterface dialog, int whichButton) {
				// The transcript is reset to the welcome line each time the dialog is confirmed.
				m_msg = "欢迎登陆PoloMeeing视频会议系统Android版\n";
				m_edit.setText(m_msg);
		    	// Besides starting audio once, this resets selVideoNumber to 0, so the quadrants
		    	// given out below start at 0.
		    	SendVideoAudioSetting();
				int k = items.size();
				// Every audio-ticked user is sent selectPlayer, even if already selected; an
				// unticked user is sent unSelectPlayer only when the list shows it was selected.
				for (int i = 0; i < k; i++) {
					if (items.get(i).audioChecked){ 
						selectPlayer(items.get(i).name, 1);
						if (!List_selAudioUsernames.contains(items.get(i).name))
							List_selAudioUsernames.add(items.get(i).name);
					}
					if(!items.get(i).audioChecked && List_selAudioUsernames.contains(items.get(i).name)){
						unSelectPlayer(items.get(i).name, 1);
						List_selAudioUsernames.remove(items.get(i).name);
					}
				}
				// The video count picks the layout: 1 ticked gives fp 0, 2 or more give fp 1, and
				// with none deliverVideoFP is not called and fp stays 0.
				int selVideoCount=0;
				for (int i = 0; i < k; i++)
				{
					if (items.get(i).checked)
						selVideoCount++;
				}
				
				int fp=0;
				if(selVideoCount==1)
				{
					fp=0;
					deliverVideoFP(fp);
				}
				else if(selVideoCount>1)
				{
					fp=1;
					deliverVideoFP(fp);
				}

				// Quadrants follow list order: with A, C and D ticked, A gets quadrant 0, C 1 and
				// D 2.
				for (int i = 0; i < k; i++) {
					if (items.get(i).checked){
						SendVideoFPSetting(items.get(i).name,fp);
						selectPlayer(items.get(i).name, 0);
						if (!List_selVideoUsernames.contains(items.get(i).name))
							List_selVideoUsernames.add(items.get(i).name);
					}
					if(!items.get(i).checked && List_selVideoUsernames.contains(items.get(i).name)){
						unSelectPlayer(items.get(i).name, 0);
						List_selVideoUsernames.remove(items.get(i).name);
					}
				}
				
				// Preview starts only after the selections are sent, and the callback is installed
				// only if none is set.
				if (mCamera != null) {
					mCamera.startPreview();
					Log.i(TAG, "start preview");
					if(m_previewCallback == null){
						m_previewCallback = new previewCallback();
						mCamera.setPreviewCallback(m_previewCallback);
						}
				}
				// Whenever the count is not exactly one, including zero, sendInvalideSF is called
				// after the assignments.
				if(selVideoCount!=1)	
					sendInvalideSF();

			    }
	        });
		    
		    // onKey receives both the down and the up event of a key, so one press of Back can
		    // bring the shared counter to 2, closing this dialog and going back to the room list.
		    builder.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
			
						click_count++;
						if (click_count == 2) {
							dialog.dismiss();
							Log.d("Test", "create player return key");
			
							CreateRoomDialog();
							click_count = 0;
						}
					}

					return false;
				}
			});
		    
		    // Cancel keeps the current selections but still starts audio, the camera preview and
		    // its callback.
		    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				    m_msg = "欢迎登陆PoloMeeing视频会议系统Android版\n";
					m_edit.setText(m_msg);
					SendVideoAudioSetting();
					if (mCamera != null) {
						mCamera.startPreview();
						Log.i(TAG, "start preview");
						if(m_previewCallback == null){
							m_previewCallback = new previewCallback();
							mCamera.setPreviewCallback(m_previewCallback);
							}
					}
				}});
		    AlertDialog alertDia = builder.create();
		    alertDia.show();
		
	    }
	    
	    /**
	     * Lists the rooms collected by GetRoomData; choosing one sends its ID, after which the
	     * user list for that room is gathered through GetPlayerData.
	     */
	    public void CreateRoomDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请选择会议室");
			builder.setItems(rooms, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Cleared so the user list and the user dialog of the chosen room are built
					// from scratch by GetPlayerData and CreatePlayerDialog.
					List_usernames.clear();
					items = null;
					// which indexes the parallel rooms_ID array; m_roomID is kept for chat
					// messages and the menu's return-to-users item.
					sendSelRoomID(rooms_ID[which]);
					m_roomID = rooms_ID[which];
				}
			});
			builder.setOnKeyListener(new OnKeyListener() {

				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {

						click_count++;
						if (click_count == 2) {
							dialog.dismiss();
							Log.d("Test", "create room return key");
							CreateLoginDialog();
							click_count = 0;
						}
					}

					return false;
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

		}
	    
	    /**
	     * Fills the form from the preferences: address and user name always, password only when
	     * the save box was stored as ticked. Confirming saves the form and starts the login
	     * through SetLoginData.
	     */
	    public void CreateLoginDialog() {
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.login, null);
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			alert.setTitle("PoloMeeting视频会议系统");
			alert.setView(textEntryView);
			
			m_ip=((EditText)textEntryView.findViewById(R.id.ip_edit)).getText().toString();
			m_username=((EditText)textEntryView.findViewById(R.id.username_edit)).getText().toString();
			m_password=((EditText)textEntryView.findViewById(R.id.password_edit)).getText().toString();
			CheckBox cb=(CheckBox)textEntryView.findViewById(R.id.savepw_cb);
			m_savepw_cb=cb.isChecked();
			
			m_ip=preferences.getString("edit_ip","");
			((EditText)textEntryView.findViewById(R.id.ip_edit)).setText(m_ip);
			m_username=preferences.getString("edit_username","");
			((EditText)textEntryView.findViewById(R.id.username_edit)).setText(m_username);
			m_savepw_cb=preferences.getBoolean("cb_pw",false);
			
			if(m_savepw_cb==true)
			{
				cb.setChecked(true);	
				m_password=preferences.getString("edit_password","");
				((EditText)textEntryView.findViewById(R.id.password_edit)).setText(m_password);

			}
	
			alert.setPositiveButton("确定", 
				new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) {
					Editor editor = preferences.edit();
					m_ip = ((EditText) textEntryView.findViewById(R.id.ip_edit))
							.getText().toString();
					m_username = ((EditText) textEntryView
							.findViewById(R.id.username_edit)).getText()
							.toString();
					m_password = ((EditText) textEntryView
							.findViewById(R.id.password_edit)).getText()
							.toString();
					CheckBox cb = (CheckBox) textEntryView
							.findViewById(R.id.savepw_cb);
					m_savepw_cb = cb.isChecked();
					// Empty fields are replaced with fixed defaults before saving, and the port is
					// always 8080.
					if(m_ip.equals("")==true)
						m_ip = "192.168.1.4";
					editor.putString("edit_ip",m_ip);		
		
					m_port = 8080 ;
					if(m_username.equals("")==true)
						m_username = "android_test";
					editor.putString("edit_username",m_username);
					
					if(m_password.equals("")==true)
						m_password = "android_password";
					editor.putBoolean("cb_pw",m_savepw_cb);
					// An unticked box stores an empty password, so a password saved earlier is
					// cleared.
					if(m_savepw_cb==true){
						editor.putString("edit_password",m_password);
					}else{
						editor.putString("edit_password","");
					}
					editor.commit();
					// Cleared first because GetRoomData appends rows for the new login.
					List_rooms.clear();
					List_rooms_ID.clear();
					SetLoginData(m_ip, m_port, m_username, m_password); 
				}
			});
			alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					closeFromJNI();
					if (pcmAudioTrack != null)
						pcmAudioTrack.m_keep_running = false;
					System.exit(0);
				}
			});
			// Two back-key events (one press gives a down and an up) close the native session and
			// end the process.
			alert.setOnKeyListener(new OnKeyListener() {

				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						click_count++;
						if (click_count == 2) {
							dialog.dismiss();
							closeFromJNI();
							
							if (pcmAudioTrack != null)
								pcmAudioTrack.m_keep_running = false;
							System.exit(0);
							click_count = 0;
						}
					}
					return false;
				}
			});
			alert.show();
		}
	    
		/**
		 * Audio start, wake lock, native audio and capture settings and audioBase run only while
		 * pcmAudioTrack is null, which is once per login since onStop sets it to null;
		 * selVideoNumber is reset on every call.
		 */
		public void SendVideoAudioSetting()
		{
			int width = 320;
			int height = 240;
			int fps = 10;
			int quality = 3;
			
			if(pcmAudioTrack == null)
			{
				mAudioBuffer = new byte[960]; // to hold audio bytes from audio device

				pcmAudioTrack = new PCMAudioTrack() ;
				pcmAudioTrack.init(this);
				pcmAudioTrack.start();
				// Keeps the screen on while the meeting runs. onStop releases it.
				wakeLock.acquire();
				// Uses the camera's current preview size when one is open, otherwise 320x240.
				if(mCamera != null){
					Camera.Parameters p = mCamera.getParameters();
					Camera.Size size = p.getPreviewSize();
					width = size.width;
					height = size.height;
					
					}
				deliverAudioSetting(mAudioBuffer);
				// Height and width are swapped to match the rotated frames, as in
				// SetCameraSetting.
				deliverVideoCaptureSetting(height,width,fps,quality);
				
				compressedVoice = new byte[960];
				audioBase = new AudioBase();
				// A failure to start is printed and setup carries on.
				try {
					audioBase.startPhone(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			selVideoNumber = 0;
		}
		
		/**
		 * Gives user usrname a pixel buffer and screen slot: with fp 1 the slot is selVideoNumber
		 * % 4 and its buffer, with fp 0 slot 0 and buffer 0; the counter rises on every call
		 * either way.
		 */
		public void SendVideoFPSetting(String usrname, int fp){
			// The surface frame starts at 0,0, so right and bottom are its width and height.
			surface_width=sfh.getSurfaceFrame().right;
	    	surface_height=sfh.getSurfaceFrame().bottom;
	    	
	    if(fp == 1)	{
	    	int number = selVideoNumber  % 4;
	    	
	    	if (number == 0 ) {
	    
	    		// A buffer and its bitmap are made only on first use, sized to the surface at that
	    		// moment, and kept afterwards.
	    		if (mPixel == null) {
					mPixel = new byte[surface_width * surface_height * 2];
					buffer[0] = ByteBuffer.wrap(mPixel);
					VideoBit[0] =  Bitmap.createBitmap(surface_width, surface_height, Bitmap.Config.RGB_565);
				}
	    	deliverVideoSetting(mPixel, surface_width, surface_height,usrname,selVideoNumber % 4);
	    	}
	    	
	    	else if (number == 1) {
	    		
	    		if (mPixel1 == null) {
					mPixel1 = new byte[surface_width * surface_height * 2];
					buffer[1] = ByteBuffer.wrap(mPixel1);
					VideoBit[1] =  Bitmap.createBitmap(surface_width, surface_height, Bitmap.Config.RGB_565);
				}
	    		deliverVideoSetting(mPixel1, surface_width, surface_height,usrname,selVideoNumber % 4);
			}
	    	
	    	else if (number == 2) {

	    		if (mPixel2 == null) {
					mPixel2 = new byte[surface_width * surface_height * 2];
					buffer[2] = ByteBuffer.wrap(mPixel2);
					VideoBit[2] =  Bitmap.createBitmap(surface_width, surface_height, Bitmap.Config.RGB_565);
				}
	    		deliverVideoSetting(mPixel2, surface_width, surface_height,usrname,selVideoNumber % 4);
			}
	    	
	    	else if (number == 3) {
	    		
	    		if (mPixel3 == null) {
					mPixel3 = new byte[surface_width * surface_height * 2];
					buffer[3] = ByteBuffer.wrap(mPixel3);
					VideoBit[3] =  Bitmap.createBitmap(surface_width, surface_height, Bitmap.Config.RGB_565);
				}
	    		deliverVideoSetting(mPixel3, surface_width, surface_height,usrname,selVideoNumber % 4);
			}
	 }
	    else if(fp == 0){
	    	
	    		if (mPixel == null) {
					mPixel = new byte[surface_width * surface_height * 2];
					buffer[0] = ByteBuffer.wrap(mPixel);
					VideoBit[0] =  Bitmap.createBitmap(surface_width, surface_height, Bitmap.Config.RGB_565);
				}
	    		deliverVideoSetting(mPixel, surface_width, surface_height,usrname,0);
	    	}
	 selVideoNumber++;
		}
		/**
		 * Hands the connection data to the native side; its replies arrive through GetRoomData,
		 * SendPassWord or NetError.
		 */
		public void SetLoginData(String ip,int port,String username,String password) 
		{
			interfaceSetEnv(ip,port,username,password);
			m_username = username;
			m_password = password;
		}
		

		/**
		 * isVideo 1 records a video selection and 0 an audio one; only isAdd 1 is acted on, so
		 * nothing is removed here. If the user dialog has been built, matching rows are ticked but
		 * never unticked.
		 */
		public void SelLoginPlayerData(int isVideo,int isAdd,String playerName)
		{
			Log.e("playerlog1","SelTestData1");
			Log.e("playerlog1",playerName);
			if (isVideo == 1)
			{
			 if (isAdd == 1)
			 {
				
				 List_selLoginVideoUsernames.add(playerName);	
			 }
			}
			else if (isVideo == 0)
			{
				if (isAdd == 1)
				 {
				 List_selLoginAudioUsernames.add(playerName);	
				 }
			}
			
			if(items != null)
			{
				for (int j = 0; j < items.size(); j++) {
				String name = items.get(j).name;
				if(List_selLoginVideoUsernames.contains(name))
				{
					items.get(j).checked = true;
				
				}
				
				if(List_selLoginAudioUsernames.contains(name))
					items.get(j).audioChecked = true;
				
				// items is created only in CreatePlayerDialog, which sets sel_adapter right after,
				// so the adapter exists here.
				sel_adapter.notifyDataSetChanged();	
						
				}
			}
		}
		
		/**
		 * Applies a selection change for playerName to the ticks and resends the select requests;
		 * expects items to have been built.
		 */
		public void SelPlayerData(int isVideo,int isAdd,String playerName) {
		
			if (isVideo == 1)//选看视频
			{
				// Reset so every ticked video is assigned again from quadrant 0: with A, B and C
				// ticked and B removed, A gets quadrant 0 and C quadrant 1.
				selVideoNumber = 0;
				int k = items.size();
				for (int i = 0; i < k; i++){	
					if(items.get(i).name.equals(playerName)){
					if (isAdd == 1)
						items.get(i).checked = true;
					else
						items.get(i).checked = false;
					}
				}
				int selVideoCount = 0;
				for (int i = 0; i < k; i++)
				{
					if (items.get(i).checked)
						selVideoCount++;
				}
				
				int fp=0;
				if(selVideoCount==1)
				{
					fp=0;
					deliverVideoFP(fp);
				}
				else if(selVideoCount>1)
				{
					fp=1;
					deliverVideoFP(fp);
				}
				
				// Each ticked user is sent selectPlayer again, not only the changed one, and
				// unticked users are unselected only if the list shows them selected.
				for (int i = 0; i < k; i++) {
					if (items.get(i).checked){
						SendVideoFPSetting(items.get(i).name,fp);
						selectPlayer(items.get(i).name, 0);
						if (!List_selVideoUsernames.contains(items.get(i).name))
							List_selVideoUsernames.add(items.get(i).name);
					}
					if(!items.get(i).checked && List_selVideoUsernames.contains(items.get(i).name)){
						unSelectPlayer(items.get(i).name, 0);
						List_selVideoUsernames.remove(items.get(i).name);
					}
				}
				sendInvalideSF();
	
			}
			else if (isVideo == 0)//选看音频
			{
				int k = items.size();
				for (int i = 0; i < k; i++){	
					if(items.get(i).name.equals(playerName)){
					if (isAdd == 1)
						items.get(i).audioChecked = true;
					else
						items.get(i).audioChecked = false;
					}
				}
				for (int i = 0; i < k; i++) {
					if (items.get(i).audioChecked){ 
						selectPlayer(items.get(i).name, 1);
						if (!List_selAudioUsernames.contains(items.get(i).name))
							List_selAudioUsernames.add(items.get(i).name);
					}
					if(!items.get(i).audioChecked && List_selAudioUsernames.contains(items.get(i).name)){
						unSelectPlayer(items.get(i).name, 1);
						List_selAudioUsernames.remove(items.get(i).name);
					}
				}
			}
		}
		
		/**
		 * Called once per user with isFinish 0, which appends names not already listed, then once
		 * with isFinish 1, which snapshots the list and posts message 2 to open the user dialog.
		 */
		public void GetPlayerData(int isFinish,String playerName)
		{
			if (isFinish == 1) {
				int size = List_usernames.size();
				usernames = List_usernames.toArray(new String[size]);
				Log.e("log","GetPlayerData");
					Message msg = handler.obtainMessage();
					msg.what = 2;
					msg.obj = 2;
					handler.sendMessage(msg); // 向Handler发送消息,更新UI

			} else {
				if (!List_usernames.contains(playerName.toString())) {
					List_usernames.add(playerName.toString());
				}
			}
		}
		
		/**
		 * Asks before leaving; confirming closes the native session, stops the audio loop flag and
		 * ends the process.
		 */
		public void ExitPoloMeeting() {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("是否退出PoloMeeting视频会议");
			alert.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							closeFromJNI();
							
							if (pcmAudioTrack != null)
								pcmAudioTrack.m_keep_running = false;
							System.exit(0);

						}
					});
			alert.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					});
			alert.show();
		}
		
		/**
		 * Shows the transcript and a recipient spinner; each send goes to the native side and is
		 * appended to the local transcript.
		 */
		public void OpenSendMsgDialog()
		{		
		  	LayoutInflater factory = LayoutInflater.from(this);
		  	final View view = factory.inflate(R.layout.textmsg, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("文字信息");	
		    builder.setView(view); 
			// show() returns the dialog, kept so the cancel button can dismiss it.
			final AlertDialog dialog2 = builder.show();
		  
			m_beforeMsg_edit = (EditText)view.findViewById(R.id.dlg_msg);
			m_send_msg_edit = (EditText)view.findViewById(R.id.send_msg);
			
			m_beforeMsg_edit.setText(m_msg);
			m_beforeMsg_edit.setSelection(m_beforeMsg_edit.getText().length(),m_beforeMsg_edit.getText().length());
			
			spinner = (Spinner) view.findViewById(R.id.Spinner);	
		    // The "all" entry is added to List_usernames itself, so it stays in the shared list
		    // until the list is cleared by a room choice or the menu.
		    if (!List_usernames.contains("全部"))
		    	List_usernames.add("全部");
			adapter = new ArrayAdapter<String>(PoloMeeting.this,R.layout.spinneritem,R.id.textViewForItem,List_usernames); 
			spinner.setAdapter(adapter);
			
			SpinnerSelectedListener spinSel = new SpinnerSelectedListener(spinner);
			spinner.setOnItemSelectedListener(spinSel);	
			
			Button send_bt = (Button)view.findViewById(R.id.send_msg_bt);
			send_bt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {			
					// The recipient is the spinner's text; the message is trimmed and a newline is
					// added.
					String username = spinner.getSelectedItem().toString().trim();
					String msg = m_send_msg_edit.getText().toString().trim() + '\n';
					Toast.makeText(v.getContext(),msg, Toast.LENGTH_LONG).show();
					byte[] srtbyte = msg.getBytes();
					// The length passed is in bytes of the default charset, not characters: in
					// UTF-8 two Chinese characters and the newline are 3 characters but 7 bytes.
					sendMsgData(username,msg,srtbyte.length,m_username,m_roomID);
					// hh is a 12-hour clock, so 13:05:09 shows as 01:05:09.
					SimpleDateFormat sDateFormat = new SimpleDateFormat("hh:mm:ss");
					String str = sDateFormat.format(new Date());
				    m_msg += m_username + "  "+ str + " \n"+ msg;
				    Message msg1 = handler.obtainMessage();
					msg1.what = 5;
					handler.sendMessage(msg1); // 向Handler发送消息,更新UI 
				}
			});
			
			Button canncel_bt = (Button)view.findViewById(R.id.canncel_bt);
			canncel_bt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {			
					dialog2.dismiss();			
				}
			});
		}

		/**
		 * isAdd 1 appends a join line and an unticked row; any other value appends a leave line,
		 * removes the first row with that name and clears the remote surface. Expects items to
		 * have been built.
		 */
		public void SetMsg(String playname,int isAdd)
		{
		    	SimpleDateFormat sDateFormat = new SimpleDateFormat("hh:mm:ss");
	    	String str = sDateFormat.format(new Date());
			if(isAdd == 1)
			{ 
			   m_msg += playname+" 已经登陆" + "  "  + str + "\n";
			   Item item = new Item();
			   item.name = playname;
			   item.checked = false;
			   item.audioChecked = false;
			   items.add(item);
			}
			else
			{
				m_msg += playname+" 已经退出" + "  " + str + "\n";
				for (int j=0;j<items.size();j++)
				{
					if (items.get(j).name.equals(playname))
					{
						items.remove(j);
						break;
					}
				}				
				
				InvalideSF();
			}
			
		}
		
		/**
		 * Acts only when membership changes, so a repeated join or leave is ignored, and values
		 * other than 0 and 1 do nothing.
		 */
		public void ReceivePlayerData(int isAdd,String playerName)
		{
			if (isAdd == 1) {
				if (!List_usernames.contains(playerName.toString())) {
					List_usernames.add(playerName.toString());
					SetMsg(playerName.toString(),1);
					Message msg = handler.obtainMessage();
					msg.what = 5;
					handler.sendMessage(msg); // 向Handler发送消息,更新UI 
				}
					
			} else if (isAdd == 0){
				if (List_usernames.contains(playerName.toString())) {
					List_usernames.remove(playerName.toString());
					SetMsg(playerName.toString(),0);
					Message msg = handler.obtainMessage();
					msg.what = 5;
					handler.sendMessage(msg); // 向Handler发送消息,更新UI 
				}
			}
		}
		
		/**
		 * Received text is appended as sent; unlike a local send, no newline is added here.
		 */
		public void ReceiveRemoteMSG(String remoteName,String msg)
		{
			SimpleDateFormat sDateFormat = new SimpleDateFormat("hh:mm:ss");
			String str = sDateFormat.format(new Date());
			m_msg += remoteName + " " + str + "  " + "\n" + msg ;
			Message msg1 = handler.obtainMessage();
			msg1.what = 5;
			handler.sendMessage(msg1); // 向Handler发送消息,更新UI 
		}
		
		/**
		 * Rows arrive one per call with isFinish 0 and are shown as the name, three spaces, the
		 * player count and the people unit: room A with 3 players becomes "A   3人"; a call with
		 * isFinish 1 turns both lists into arrays and posts message 1.
		 */
		public void GetRoomData(int isFinish,int roomID,int playerNumber,
				String roomName, String isHasPassword, String roomPassword) 
		{			
			if (isFinish == 1) {//解析完毕
				Log.d("log","finish room Data");
				int size = List_rooms.size();
				rooms = List_rooms.toArray(new String[size]);
				// Both arrays are built with the same size, so a row's index finds its ID.
				rooms_ID = List_rooms_ID.toArray(new Integer[size]);
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = 2;
				handler.sendMessage(msg); // 向Handler发送消息,更新UI

			} else {
				Log.d("log", roomName);
				List_rooms.add(roomName.toString() + "   "
						+ Integer.toString(playerNumber) + "人");
				List_rooms_ID.add(roomID);
			}
		}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Loaded before CreateLoginDialog, which reads the saved login fields from it.
        preferences = getSharedPreferences("polomeeting",MODE_PRIVATE);
        m_edit = (EditText)findViewById(R.id.msg);
        
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	// Created here and acquired by SendVideoAudioSetting; onStop releases it if held.
    	wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");  
        
        mSurfaceView = (SurfaceView) this.findViewById(R.id.loacalvideoview);
       
        mSurfaceHolder = mSurfaceView.getHolder();
        // Opening the local preview surface calls surfaceCreated, which opens the camera.
        mSurfaceHolder.addCallback(new SurfaceHolderCallback());
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
       
        sf = (SurfaceView) this.findViewById(R.id.surfaceview);
        sfh = sf.getHolder();
        // Remote frames are drawn straight through sfh by the handler, not by this callback.
        sfh.addCallback(new remoteVideoCallBack());
        mContext = this;
        CreateLoginDialog();
	    
	    
	    List_fps.add("一分屏");
	    List_fps.add("四分屏");
	    
	    int size = List_fps.size();
	    fps =List_fps.toArray(new String[size]);
	    
       
        toolbarGrid = (GridView) findViewById(R.id.GridView_toolbar);
		toolbarGrid.setBackgroundResource(R.drawable.channelgallery_bg);
		// Five columns, one per toolbar entry.
		toolbarGrid.setNumColumns(5);
		toolbarGrid.setGravity(Gravity.CENTER);
		toolbarGrid.setVerticalSpacing(10);
		toolbarGrid.setHorizontalSpacing(10);
		toolbarGrid.setAdapter(getMenuAdapter(menu_toolbar_name_array,	menu_toolbar_image_array));
		
		toolbarGrid.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Grid positions match the TOOLBAR_ITEM constants, which match the order of the
				// name and icon arrays.
				switch (position) {
				case TOOLBAR_ITEM_USERS:// 用户菜单
					CreatePlayerDialog();
					break;
				case TOOLBAR_ITEM_VIDEO:// 视频
					CreateVideoSettingDialog();
					break;
				case TOOLBAR_ITEM_SPLIT:// 分屏
					SettingFP();
					break;
				case TOOLBAR_ITEM_TEXT:// 文字信息
					OpenSendMsgDialog();
					break;
				case TOOLBAR_ITEM_EXIT:// 退出
					ExitPoloMeeting();
					break;
				default:
					break;
				}
			}
		});
    }
    
   
    /**
     * Each entry becomes a map whose keys feed the image and text views of item_menu; the loop
     * runs over the name array, so the icon array needs at least as many entries.
     */
    private SimpleAdapter getMenuAdapter(String[] menuNameArray,
			int[] imageResourceArray) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", imageResourceArray[i]);
			map.put("itemText", menuNameArray[i]);
			data.add(map);
		}
		return new SimpleAdapter(this, data,
				R.layout.item_menu, 
				new String[] { "itemImage", "itemText" },
				new int[] { R.id.item_image, R.id.item_text });
	}

   
    	/**
    	 * Turns an NV21 frame of width x height into one of height x width in des, which needs
    	 * width*height*1.5 bytes. With the back camera, output row i is source column i read top
    	 * to bottom; with the front one it is column width-1-i read bottom to top. Luma rows
    	 * "abcd" and "efgh" give rows ae, bf, cg, dh for the back camera and hd, gc, fb, ea for
    	 * the front.
    	 */
    	public static void rotateYUV240SP(byte[] src,byte[] des,int width,int height)
	{ 
		if (isFrontCamera == 0){
		int wh = width * height;
		//旋转Y按中间中两个对轴对称.
		
		int k = 0;
		for(int i = 0; i < width; i++) {
			for(int j = 0; j < height; j++) {
					des[k] = src[width * j + i];
					k++;
			}
		}
		// Chroma is interleaved V,U pairs in height/2 rows of width bytes; each output chroma row
		// takes one pair column across all chroma rows, keeping V before U.
		for(int i = 0; i < width; i+=2) {
			for(int j = 0; j < height/2; j++) {
				des[k] = src[width * j + wh + i];
				des[k+1] = src[width * j + wh + i + 1];
				k+=2;
			}
		}
	
	
		}
		
		else{
			int wh = width * height;
			//旋转Y按中间中两个对轴对称.
			
			int k = 0;
			for(int i = 0; i < width; i++) {
				for(int j = 0; j < height; j++) {
						des[k] = src[width * (height-1-j) + width- 1 - i];
						k++;
				}
			}
			// Front-camera chroma reads the pair columns from the right and the chroma rows from
			// the bottom, still writing V at k and U at k+1.
			for(int i = 0; i < width; i+=2) {
				for(int j = 0; j < height/2; j++) {
					des[k+1] = src[width * (height/2 -1 - j) +  wh + width - i -1 ];
					des[k] = src[width * (height/2 -1 - j) +  wh + width - ( i +1) -1];
					k+=2;
				}
			}
		}
	} 

   	
   	/**
   	 * Closes the native session, stops the audio loop and audioBase, and releases the wake lock;
   	 * setting pcmAudioTrack to null lets the next setup run again.
   	 */
   	@Override
       protected void onStop() {
   		closeFromJNI();
        if (pcmAudioTrack != null)
        	pcmAudioTrack.m_keep_running = false;
        // Nulled so that the next login's SendVideoAudioSetting starts audio again.
        pcmAudioTrack = null;
   		super.onStop();
        Log.d("log", "exit program");
        // Exceptions from stopPhone are printed and shutdown continues.
        try {
			audioBase.stopPhone();
		} catch (Exception e) {
			e.printStackTrace();
		}
        if (wakeLock.isHeld())
        	wakeLock.release();
   	}
   	PowerManager powerManager =  null;
    PowerManager.WakeLock wakeLock = null;
   	/**
   	 * Item IDs come from onCreateOptionsMenu: 0 closes the session and shows the login dialog, 1
   	 * clears the user list and resends the room ID so the list is gathered again, and 2 asks
   	 * before exiting.
   	 */
   	@Override
   	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Log.d("onMenuItemSelected:itemId=", String.valueOf(item.getItemId()));

		if(item.getItemId() == 0){
			closeFromJNI();		
			CreateLoginDialog();
		}
		else if(item.getItemId() == 1){
			List_usernames.clear();
			sendSelRoomID(m_roomID);
		}
		else if(item.getItemId() == 2){
			ExitPoloMeeting();
		}
		
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// IDs are given in order, so login is 0, return to users 1 and exit 2.
		int  index = 0;
		menu.add(Menu.FIRST, index++, 1, "重新登录");
		menu.add(Menu.FIRST, index++, 2, "返回选择用户");
		menu.add(Menu.FIRST, index++, 3, "退出");
		return super.onCreateOptionsMenu(menu);
	}
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation and is not passed to super, so it does not finish the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			Log.d("onKeyDown", "KEYCODE_BACK");
			ExitPoloMeeting();
			return false;
	    }
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Ties the camera's life to the local preview surface: created opens and configures a camera,
	 * destroyed releases it; the video settings dialog also calls both methods directly to switch
	 * cameras.
	 */
	public class SurfaceHolderCallback implements SurfaceHolder.Callback 
	{
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
		{
			Log.i(TAG, "surface changed");
			Bitmap getpage= Bitmap.createBitmap(800 , 380, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(getpage);
			canvas.drawColor(Color.LTGRAY);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
		}
		
		public void surfaceCreated(SurfaceHolder holder) 
		{			
			// On API 9 and later the first front-facing camera is preferred, unless the back camera
			// was chosen in the video settings and there is another camera. With no cameras at all
			// it returns and mCamera stays null.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				if (Camera.getNumberOfCameras() == 0) {
					return;
				}
				// Camera choice: the first front-facing camera is taken when the saved choice is
				// "0" (front) or it is the only camera.
				for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.CameraInfo info = new Camera.CameraInfo(); 
				Camera.getCameraInfo(i, info);
				if (info.facing == CameraInfo.CAMERA_FACING_FRONT && (preferences.getString("sel_videoID", "0").equals("0")
						|| Camera.getNumberOfCameras() == 1)) {
				mCamera = Camera.open(i);
				cameraID = i;
				Camera.Parameters p = mCamera.getParameters();
				p.setPreviewFormat(ImageFormat.NV21);
				// A new camera always starts at 320x240 and 10 frames per second; the settings
				// dialog applies other values afterwards.
				p.setPreviewSize(320, 240);
			    p.setPreviewFrameRate(10);
				mCamera.setParameters(p);
				isFrontCamera = 1;
				Log.i(TAG, "front camera opened");
				break;
							}
						}
					}
			// Fallback when no front camera was found or chosen, or the API is below 9. Camera.open()
			// with no index opens the back-facing camera.
			if (mCamera == null) {
				// Camera.open() without an index returns null on a device with no back-facing
				// camera, in which case the block below is skipped.
				mCamera = Camera.open();
				Camera.Parameters p = mCamera.getParameters();
				p.setPreviewFormat(ImageFormat.NV21);
				p.setPreviewSize(320, 240);
			    p.setPreviewFrameRate(10);
				mCamera.setParameters(p);
				isFrontCamera = 0 ;
				Log.i(TAG, "back camera opened");	
			}
			if (mCamera != null) {
				try {
					// Uses the mSurfaceHolder field rather than the holder argument, which is what
					// lets the settings dialog call this with any instance.
					mCamera.setPreviewDisplay(mSurfaceHolder);
					Log.i(TAG, "set preview display succeed");
				} catch (IOException e) {
					 e.printStackTrace();
					Log.i(TAG, "set preview display failed");
				}
				// Only the on-screen preview turns; frames given to the preview callback keep the
				// sensor's orientation, which is why rotateYUV240SP turns them.
				mCamera.setDisplayOrientation(90);
				try {
					
					mCamera.reconnect();
					
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				try {
					mCamera.reconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
		   }
					
		}
		/**
		 * Order matters: the callback is removed and preview stopped before release, and mCamera
		 * is set to null so the next surfaceCreated opens a camera again.
		 */
		public void surfaceDestroyed(SurfaceHolder holder) 
		{
			if (mCamera != null) {
				// Cleared so no frame reaches the released camera, and so the next preview start
				// gives the new camera a callback.
				mCamera.setPreviewCallback(null);
				m_previewCallback = null;
				mCamera.stopPreview();
				Log.i(TAG, "stop preview");
				mCamera.unlock();
				mCamera.release();
				mCamera = null;
				Log.i(TAG, "camera released");
			}
		}
	}
	
	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurfaceView;
	private static String TAG = "CAMERA";
	
	/**
	 * Created on the thread that constructs the activity, so handleMessage runs there and may
	 * build dialogs and touch views.
	 */
	public Handler handler = new Handler() { 
		@Override 
		public void handleMessage(Message msg) { 
			if (msg.what == 1) {
				CreateRoomDialog();			
			}else if (msg.what == 2) {
				CreatePlayerDialog();
			}else if(msg.what == 3){
				GridView toolbar = toolbarGrid;
				setContentView(R.layout.main);
				// The new layout's views replace those found in onCreate. The toolbar's look comes
				// from the layout, and its items and clicks are handed over.
				m_edit = (EditText)findViewById(R.id.msg);
				mSurfaceView = (SurfaceView) findViewById(R.id.loacalvideoview);
				mSurfaceHolder = mSurfaceView.getHolder();
				// The new local surface gets its own callback, so the camera is opened again when
				// it is created.
				mSurfaceHolder.addCallback(new SurfaceHolderCallback());
				mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				sf = (SurfaceView) findViewById(R.id.surfaceview);
				sfh = sf.getHolder();
				toolbarGrid = (GridView) findViewById(R.id.GridView_toolbar);
				toolbarGrid.setAdapter(toolbar.getAdapter());
				toolbarGrid.setOnItemClickListener(toolbar.getOnItemClickListener());
				CreateNetError(); 
			}else if (msg.what == 4) {
				// copyPixelsFromBuffer moves a buffer's position, so each frame reads from the start.
				for (ByteBuffer b : buffer) if (b != null) b.rewind();
				// arg1 0 draws buffer 0 unscaled at the origin, since its bitmap has the size of
				// the whole surface.
				if(msg.arg1 == 0)
				{
					
					Canvas canvas = sfh.lockCanvas(null);
					
					VideoBit[0].copyPixelsFromBuffer(buffer[0]);
					
					if (VideoBit[0] != null) {
						canvas.drawBitmap(VideoBit[0], 0,0, null);
				}
					sfh.unlockCanvasAndPost(canvas);
				}
				else if (msg.arg1 == 1)
				{
					// With arg1 1, arg2 picks the quadrant; only that rectangle is locked and the
					// bitmap is drawn at half size there. On an 800x480 surface quadrant 3 locks
					// (400,240)-(800,480) and draws a 400x240 copy at 400,240.
					if(msg.arg2 == 0)
					{
						
					Canvas canvas = sfh.lockCanvas(new Rect(0, 0, VideoBit[0].getWidth()/2, VideoBit[0].getHeight()/2));
					VideoBit[0].copyPixelsFromBuffer(buffer[0]);
					
					if (VideoBit[0] != null) {
						// A scaled copy is allocated for every frame drawn.
						Bitmap mBitmap = Bitmap.createScaledBitmap(VideoBit[0], VideoBit[0].getWidth()/2, VideoBit[0].getHeight()/2, true);
						canvas.drawBitmap(mBitmap, 0,0, null);
					}
					sfh.unlockCanvasAndPost(canvas);
					}
					
					else if(msg.arg2 == 1)
					{
						Canvas canvas = sfh.lockCanvas(new Rect(VideoBit[1].getWidth()/2, 0, VideoBit[1].getWidth(), VideoBit[1].getHeight()/2));
						
						if (VideoBit[1] != null) {
							VideoBit[1].copyPixelsFromBuffer(buffer[1]);
							Bitmap mBitmap = Bitmap.createScaledBitmap(VideoBit[1], VideoBit[1].getWidth()/2, VideoBit[1].getHeight()/2, true);
							canvas.drawBitmap(mBitmap,VideoBit[1].getWidth()/2, 0, null);
						}
						sfh.unlockCanvasAndPost(canvas);
					}
					
					else if(msg.arg2 == 2)
					{
						Canvas canvas = sfh.lockCanvas(new Rect(0,VideoBit[2].getHeight()/2, VideoBit[2].getWidth()/2, VideoBit[2].getHeight()));
						
						if (VideoBit[2] != null) {
							VideoBit[2].copyPixelsFromBuffer(buffer[2]);
							Bitmap mBitmap = Bitmap.createScaledBitmap(VideoBit[2], VideoBit[2].getWidth()/2, VideoBit[2].getHeight()/2, true);
							canvas.drawBitmap(mBitmap, 0,VideoBit[2].getHeight()/2, null);
						}
						sfh.unlockCanvasAndPost(canvas);
					}
					else if (msg.arg2 == 3)
					{
						Canvas canvas = sfh.lockCanvas(new Rect(VideoBit[3].getWidth()/2, VideoBit[3].getHeight()/2, VideoBit[3].getWidth(), VideoBit[3].getHeight()));
						
						if (VideoBit[3] != null) {
							VideoBit[3].copyPixelsFromBuffer(buffer[3]);
							Bitmap mBitmap = Bitmap.createScaledBitmap(VideoBit[3], VideoBit[3].getWidth()/2, VideoBit[3].getHeight()/2, true);
							canvas.drawBitmap(mBitmap, VideoBit[3].getWidth()/2, VideoBit[3].getHeight()/2, null);
						}
						sfh.unlockCanvasAndPost(canvas);
					}
				}
				
				
			}
			else if(msg.what == 5)
			{
				// The caret goes to the end so the newest line is visible; the message dialog's
				// view exists only after OpenSendMsgDialog has run.
				m_edit.setText(m_msg);
				m_edit.setSelection(m_edit.getText().length(),m_edit.getText().length());
				if (m_beforeMsg_edit != null)
				{
					m_beforeMsg_edit.setText(m_msg);
					m_beforeMsg_edit.setSelection(m_beforeMsg_edit.getText().length(),m_beforeMsg_edit.getText().length());
				}
			}
			
			else if(msg.what == 6)
			{
				DrawSF();
				
			}
			else if(msg.what == 7)
			{
				CreateErrorDlg(msg.arg1);
				
			}
			super.handleMessage(msg); 
		} 
	}; 
	
	/**
	 * Leaves the remote surface's events unhandled; drawing happens whenever the handler gets
	 * messages 4 or 6.
	 */
	private class remoteVideoCallBack implements SurfaceHolder.Callback
	{

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			
		}
		
	}
	
	 /**
	  * Passes each preview frame whose length matches NV21 at the current preview size to
	  * rotateYUV240SP and sends the result; other frames are dropped.
	  */
	 private class previewCallback implements Camera.PreviewCallback {  
	        public void onPreviewFrame(byte[] data, Camera camera) { 
	        	  // Size is read for every frame, so a change made by SetCameraSetting applies
	        	  // from the next frame.
	        	  Camera.Parameters p = camera.getParameters(); 
	        	   int width = p.getPreviewSize().width;
	        	   int height = p.getPreviewSize().height;
	        	    // The check is done in double: 320x240 needs exactly 115200 bytes.
	        	    if(data.length == width * height * 1.5){
	        	       byte[] rotatedData = new byte[data.length];   
	        	       rotateYUV240SP(data,rotatedData, width, height);
	        	   if(rotatedData.length>0) 	 
	        	       sendVideo(rotatedData);
	        	    }
	        }  
	    }

}
