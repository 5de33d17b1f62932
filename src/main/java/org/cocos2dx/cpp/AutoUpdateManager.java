/*
 * Checks a remote endpoint for a newer app build, asks the user whether to fetch it, streams the
 * package to external storage and launches the package installer. Work moves between two
 * background threads and updateHandler: checkForUpdate and downloadPackage do network I/O off the
 * calling thread and post message codes, and handleMessage then runs the dialog, progress and
 * install steps on the handler's thread. Version details, progress and the canceled flag are plain
 * fields written by the workers and read after the matching message arrives. Retry buttons on the
 * failure and cancel dialogs loop back through showDownloadDialog.
 */
package org.cocos2dx.cpp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.cocos2dx.cpp.api.connect.BaseApiService;
import org.json.JSONObject;

public class AutoUpdateManager {
	
	/**
	 * URL passed to BaseApiService.process to fetch the version JSON; set once by the constructor.
	 */
	protected String UPDATE_CHECKURL;
	
	/**
	 * Download target folder, resolved once when the class loads; getApkFile keeps the package
	 * file inside it.
	 */
	private static final String SAVE_FOLDER = Environment.getExternalStorageDirectory().getPath();
	/**
	 * JSON keys read from the check response; the versionCode value is read with getString and
	 * then Integer.parseInt, so it must hold an integer.
	 */
	private static final String VERSION_CODE_KEY = "versionCode";
	private static final String VERSION_NAME_KEY = "versionName";
	private static final String VERSION_DETAIL_KEY =  "versionDetail";
	private static final String VERSION_FILENAME_KEY =  "versionFilename";
	private static final String VERSION_PATH_KEY = "versionPath";		
	
	/**
	 * Message codes posted to updateHandler by the worker threads; each maps to one UI step in
	 * handleMessage.
	 */
	private static final int UPDATE_CHECKCOMPLETED = 1;
	private static final int UPDATE_DOWNLOADING = 2;
	private static final int UPDATE_DOWNLOAD_ERROR = 3;
	private static final int UPDATE_DOWNLOAD_COMPLETED = 4;
	private static final int UPDATE_DOWNLOAD_CANCELED = 5;
	
	private Context context;	
	
	/**
	 * hasNewVersion is reset by every check; canceled is set by the progress dialog's cancel
	 * button and polled by the download loop.
	 */
	private Boolean hasNewVersion = false;
	private Boolean canceled = false;
	private Boolean showLatestTip = true;
	
	private int curVersionCode;
	private int newVersionCode;
	private String newVersionName;
	private String newVersionDetail;
	private String newVersionFilename;
	private String newVersionPath;
	
	/**
	 * Last computed download percentage, written by the download thread and read when the
	 * UPDATE_DOWNLOADING message is handled.
	 */
	private int progress ;
	private ProgressDialog updateProgressDialog;
	
	//---------多语言----------------
	private String dialog_update_title =  "更新:";
	private String dialog_update_msg = "发现新版本：";
	private String dialog_update_msg2 =  "是否立即更新";
	private String dialog_update_btnupdate = "立即更新";
	private String dialog_update_btnnext ="下次再说";
	private String dialog_downloading_msg =  "正在下载更新。。。";
	private String dialog_download_cancle =  "取消下载";
	private String dialog_alert_title =  "警告";
	private String dialog_downcanceled_msg = "本次下载已经被取消，是否重新下载？";
	private String dialog_error_title =  "错误";
	private String dialog_downfailed_msg = "下载更新失败，是否重试？";
	private String dialog_downfailed_btndown = "重新下载";
	private String dialog_downfailed_btnnext = "以后再说";
	//---------多语言----------------
	Dialog dialog = null;     
	
	/**
	 * Must run on a thread with a Looper, normally the UI thread, since updateHandler is built
	 * with the no-argument Handler constructor during construction and its callbacks show dialogs.
	 */
	public AutoUpdateManager(Context  context,String updateCheckURL,boolean showLatestTip){
		this.context=context;
		this.UPDATE_CHECKURL=updateCheckURL;
		this.showLatestTip=showLatestTip;
	}

	/**
	 * Reads the installed version on the caller's thread, then fetches and parses the remote JSON
	 * on a new thread; the result always reaches the UI through one UPDATE_CHECKCOMPLETED message.
	 */
	public void checkForUpdate(){		
		getCurVersionCode();
		hasNewVersion = false;
		new Thread(){		 	
		 	public void run(){		 	
		 		try{
		 			String verjson = BaseApiService
									.process(context,
											UPDATE_CHECKURL, "");			
					JSONObject obj = new JSONObject(verjson);
						
					// Any missing key, bad JSON or unparsable number jumps to the empty catch and
					// leaves hasNewVersion false, so a failed check looks the same as being up to
					// date.
					newVersionCode = Integer.parseInt(obj.getString(VERSION_CODE_KEY));
					newVersionName = obj.getString(VERSION_NAME_KEY);
					newVersionDetail = obj.getString(VERSION_DETAIL_KEY);
					newVersionFilename = obj.getString(VERSION_FILENAME_KEY);
					newVersionPath = obj.getString(VERSION_PATH_KEY);
					// Only a strictly greater code counts: a remote 12 against an installed 12 is
					// not an update.
					if(newVersionCode > curVersionCode){
						hasNewVersion = true;
					}
		 		}catch(Exception e){}
		 		updateHandler.sendEmptyMessage(UPDATE_CHECKCOMPLETED);
		 	}
		}.start();
	}
	
	
	/**
	 * Falls back to 1 if the package lookup fails, so any remote code of 2 or more is then
	 * offered.
	 */
	private void getCurVersionCode()
	{
		try {  
			  PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);  
			  curVersionCode = pInfo.versionCode;  
		}
		catch (PackageManager.NameNotFoundException e) {  
			curVersionCode = 1;	  
		}  
	}
	
	Handler updateHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				case UPDATE_CHECKCOMPLETED:
					checkUpdateCompleted(hasNewVersion,newVersionName,newVersionDetail);
					break;
				case UPDATE_DOWNLOADING : 
					downloadProgressChanged(progress);
					break;
				case UPDATE_DOWNLOAD_ERROR:
					// The error text is the exception message when one was attached, otherwise
					// empty.
					downloadCompleted(false,msg.obj != null ? msg.obj.toString() : "");
					break;
				case UPDATE_DOWNLOAD_COMPLETED:
					downloadCompleted(true,"");
					break;
				case UPDATE_DOWNLOAD_CANCELED:
					downloadCanceled();
					break;
			}
		}
	};
	
	/**
	 * Shows a confirm dialog when an update exists; otherwise shows a toast only if showLatestTip
	 * was true at construction. The negative button just closes the dialog.
	 */
	private void checkUpdateCompleted(Boolean hasUpdate,CharSequence updateName,CharSequence updateDetail){
		if(hasUpdate){
			Dialog dialog = new AlertDialog.Builder(context).setMessage(dialog_update_msg + updateName + "\n" + updateDetail)
			.setTitle(dialog_update_title)
			.setPositiveButton(dialog_update_btnupdate, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{					
					showDownloadDialog();
				}
			}).setNegativeButton(dialog_update_btnnext, null)
			.create();
			dialog.show();
		}
		else if(showLatestTip){
			Toast.makeText(context, "已是最新版本..", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Builds a fresh horizontal 0 to 100 progress dialog on every call, so retries from the error
	 * or cancel dialogs get a new one, then starts the download.
	 */
	private void showDownloadDialog(){        
		 updateProgressDialog = new ProgressDialog(context);
		 updateProgressDialog.setMessage(dialog_downloading_msg);
		 updateProgressDialog.setIndeterminate(false);
		 updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		 updateProgressDialog.setMax(100);
		 updateProgressDialog.setProgress(0);
		 updateProgressDialog.setCancelable(true);
		 updateProgressDialog.setButton(dialog_download_cancle, new DialogInterface.OnClickListener() {
		 		public void onClick(DialogInterface dialog, int which) {
		 			// Only raises the flag; the download thread stops after its current buffer and
		 			// reports through UPDATE_DOWNLOAD_CANCELED.
		 			canceled = true;
		 			dialog.cancel();
		 		}
		 	});
		 updateProgressDialog.show();
		 downloadPackage();
	 }
	
	private void downloadPackage(){
		new Thread(){
			public void run(){
				InputStream is = null;
				FileOutputStream fos = null;
				try{
					// Cleared at the start of each download so that an earlier cancel does not
					// stop a retry at once.
					canceled = false;
					File ApkFile = getApkFile();
					URL url = new URL(newVersionPath);
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					conn.connect();
					int length = conn.getContentLength();
					is = conn.getInputStream();
					// Any earlier file at the target path is removed before the new package is
					// written.
					if(ApkFile.exists()){
						ApkFile.delete();
					}
					fos = new FileOutputStream(ApkFile);		
					int count = 0;
					byte buf[] = new byte[512];
					do{   		   		
						int numread = is.read(buf);
						count += numread;
						// Percentage of bytes so far over the Content-Length header: 25600 of
						// 102400 bytes gives 0.25 × 100 = 25. One progress message is posted per
						// 512-byte read.
						progress =(int)(((float)count / length) * 100);
						//更新进度
						updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOADING));
						// A read of zero or fewer bytes is taken as the end of the stream: the
						// completed message is posted and the loop exits without checking
						// canceled.
						if(numread <= 0){	
							//下载完成通知安装
							updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_COMPLETED);
							break;
						}						
						fos.write(buf,0,numread);
					}while(!canceled);//点击取消就停止下载.
					// Reached after the loop ends; true when the cancel button stopped it, because
					// the end-of-stream path breaks out with canceled still false.
					if(canceled){
						updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_CANCELED);
					}
					fos.close();
					is.close();
				}catch(MalformedURLException e){
					e.printStackTrace();
					updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOAD_ERROR,e.getMessage()));
				}catch(IOException e){
					e.printStackTrace();
					updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOAD_ERROR,e.getMessage()));
				}finally{
					// Closes the streams here too, so they are released on the exception paths;
					// close errors are ignored.
					try{
						if(fos != null) fos.close();
					}catch(IOException e){}
					try{
						if(is != null) is.close();
					}catch(IOException e){}
				}
			}
		}.start();
	}

	/**
	 * Resolves newVersionFilename against SAVE_FOLDER in canonical form and throws if the result
	 * is not under that folder, so a name such as ../other.apk is rejected. The appended separator
	 * makes a sibling folder whose name merely starts with the base name also fail the prefix
	 * test.
	 */
	private File getApkFile() throws IOException {
		File base = new File(SAVE_FOLDER).getCanonicalFile();
		File file = new File(base, newVersionFilename).getCanonicalFile();
		String basePath = base.getPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!file.getPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + newVersionFilename);
		}
		return file;
	}

	/**
	 * Ignores progress once the dialog is no longer showing, for example after the user dismissed
	 * it.
	 */
	private void downloadProgressChanged(int progress){
		if(updateProgressDialog!= null && updateProgressDialog.isShowing())
			updateProgressDialog.setProgress(progress);
	}
	
	/**
	 * Closes the progress dialog, then either installs or offers a retry that restarts the
	 * download from the beginning.
	 */
	private void downloadCompleted(boolean sucess,CharSequence errorMsg ){
		if(updateProgressDialog!=null && updateProgressDialog.isShowing()){
			updateProgressDialog.dismiss();
		}
		if(sucess){
			update();
		}
		else{
			Dialog dialog = new AlertDialog.Builder(context)
						.setMessage(errorMsg + "\n" + dialog_downfailed_msg)
						.setTitle(dialog_error_title)
						.setPositiveButton(dialog_downfailed_btndown,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								showDownloadDialog();
							}
						}).setNegativeButton(dialog_downfailed_btnnext, null)
						.create();
				dialog.show();
		}
	}
	
	/**
	 * Derives the file path again with getApkFile rather than storing it; if that throws, the
	 * install is skipped with only a stack trace.
	 */
	private void update(){
		//install apk
		File apkFile;
		try {
			apkFile = getApkFile();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The package-archive MIME type makes the system route the file URI to the package
		// installer.
		intent.setDataAndType(Uri.fromFile(apkFile),"application/vnd.android.package-archive");
		context.startActivity(intent);	
	}
	
	/**
	 * Offers to restart the download after a cancel, reusing the failure dialog's button labels.
	 */
	private void downloadCanceled(){
		Dialog dialog = new AlertDialog.Builder(context)
		.setMessage(dialog_downcanceled_msg)
		.setTitle(dialog_alert_title)
		.setPositiveButton(dialog_downfailed_btndown,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				showDownloadDialog();			
			}
		}).setNegativeButton(dialog_downfailed_btnnext, null)
		.create();
		dialog.show();  
	}
}
