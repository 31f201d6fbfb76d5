/*
 * Fetches a zip of data files over HTTP and unpacks it into memory, and separately unpacks the
 * .swf entries of a local archive onto external storage. startDownload resets the shared static
 * progress fields and runs doStartDownload on a new thread. That thread calls httpRequest to save
 * the body to a timestamped file in the app's files folder, then unpackZip to read each entry as
 * UTF-8 text into _downloadMap, keyed by its bare file name. An ETag kept in default shared
 * preferences makes the request conditional, so a 304 ends the run as _NoNeedDownload. Callers
 * poll getCurrentStatus, then read entries through getAllFiles and getContents.
 */
package jp.co.calrotec.angeldrop;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * データファイルをサーバーからDLして展開する
 * */
public class DataDownloader {
	/**
	 * Codes held in _currentStatus and reported as the first field of getCurrentStatus;
	 * _inDownload and _inExtract are in-progress states, and the other three end a run.
	 */
	static final int _inDownload 	= 0;
	static final int _inExtract		= 1;
	static final int _Success 		= 2;
	static final int _NoNeedDownload= 3;
	static final int _Error 		= 4;
	
	/**
	 * Written by the download thread and read by whoever polls getCurrentStatus, hence volatile.
	 */
	static volatile int _currentStatus		= _inDownload;
	/**
	 * Taken from the response's Content-Length, which is negative when the server sends none.
	 */
	static volatile int _totalBytes			= 0; // 受信するServerのファイルサイズ
	/**
	 * Increased only in httpRequest's read loop, by the number of bytes in each chunk.
	 */
	static volatile int _currentBytes		= 0; // 現在ダウンロードが進んでるファイルサイズ

	/**
	 * Set by doStartDownload and used as the context by getETag, setETag and httpRequest, so
	 * doStartDownload must run before any of them.
	 */
	static Activity _activity;
	/**
	 * Null until the first download; doStartDownload puts a new empty map here on every run, so
	 * readers see no entries until unpackZip fills it.
	 */
	static HashMap<String,String> _downloadMap = null;
	/**
	 * Starts as the stored ETag and is replaced by the response's ETag header; it is saved to
	 * preferences only after the whole body is written.
	 */
	static String _currentEtag = null;
	
	// obbのダウンロードが終わっているかどうか
	public static boolean isDownloadedObb(Activity activity, String fullPath) {
		try {
			File file = new File(fullPath);
			return (file.exists()) ? true: false ;
		}
		catch (Exception e) {
		}
		return false;
	}
	
	// obbの展開が終わっているかどうか
	public static boolean isExtractedObb(Activity activity) {
		try {
			// This one .swf file existing under the unzipObb output folder is taken to mean
			// extraction has finished.
			String fullpath = getObbFilePath(activity) + "/assets/uniYurushito.swf";
			File file = new File(fullpath);
			return (file.exists()) ? true: false ;
		}
		catch (Exception e) {
		}
		return false;
	}
	
	// swfファイルが配置されるフォルダ
	public static String getSwfFilePath(Activity activity) {
		return getObbFilePath(activity) + "/assets";
	}
	
	public static void moveToGooglePlay(Activity activity) {
	    // A market: URI for this package, which the Play Store app handles.
	    Uri uri = Uri.parse("market://details?id=" + activity.getPackageName() );
	    Intent i = new Intent( Intent.ACTION_VIEW , uri );
	    activity.startActivity(i);
	}
	
	// カレントの状態を返す
	public static String getCurrentStatus() {
		// Format is status.total.current; for example 0.2048.512 means downloading, with 512 of
		// 2048 bytes received.
		String retString = _currentStatus + "." + _totalBytes + "." + _currentBytes;
		if ( _currentStatus != _inDownload && _currentStatus != _inExtract ) {
			Log.e("getCurrentStatus",retString);
		}
		return retString;
	}
	
	
	// Cacheの削除
	public static void clearCache(Activity act){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act);
		SharedPreferences.Editor e = pref.edit();
		// A blank ETag makes httpRequest send no If-None-Match, so the next run downloads in full.
		e.putString("__DataDownloader__etag","");
		e.commit();
	}
	
	// ETagを取得
	static String getETag(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_activity);
		// Null when no ETag has ever been stored.
		return pref.getString("__DataDownloader__etag", null);
	}
	
	// ETagを設定
	static void setETag(String etag) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_activity);
		SharedPreferences.Editor e = pref.edit();
		e.putString("__DataDownloader__etag", etag);
		e.commit();
	}
	
	/**
	 * Joins the map's keys with commas, e.g. a.json,b.json; the order follows HashMap iteration.
	 */
	public static String getAllFiles(){
		if (_downloadMap == null) return "";
		String filename="";
		for ( String s : _downloadMap.keySet()) {
			if (filename.length()!= 0) filename += ","; 
			filename += s;
		}
		return filename;
	}
	
	// ファイル名に該当したコンテンツの取得
	public static String getContents(String filename){
		if (_downloadMap == null) return "";
		// Null for a name not in the map, and "" when no download has run yet.
		String contents = _downloadMap.get(filename);
		return contents;
	}
	
	// ObbFileが配置されるフォルダ
	public static String getObbFilePath(Activity activity) {
		return Environment.getExternalStorageDirectory()+"/"+activity.getPackageName();
	}
	
	// 保存先フォルダの準備(foo/bar/buz)
	public static void prepareFolder(Activity activity) {
		// mkdir makes only the last folder and returns false when it already exists, so sts is
		// false on every run after the first.
		File folder = new File("/data/data/"+activity.getPackageName()+"/files/angeldrop_basedata");
		boolean sts = folder.mkdir();
		Log.e("prepareFolder","sts:"+sts);
	}
	
	// フォルダ存在チェック
	public static void FolderCheck(Activity activity,String maybeFullPath) {
		// Drops the last path segment, so /x/a/b.swf gives /x/a; the input must contain a slash,
		// or substring throws outside the try.
		String folderName = maybeFullPath.substring(0,maybeFullPath.lastIndexOf("/"));
		try{
			Log.e("Check a folder",folderName);
			File folder = new File(folderName);
			if ( folder.exists() == false){
				Log.e("make a folder",folderName);
				folder.mkdirs();
			}
		}
		catch(Exception e){
			Log.e("Check a folder exception",e.toString());
		}
	}
	
	
	/**
	 * Writes only entries whose names contain .swf under getObbFilePath, making parent folders as
	 * needed; returns true once every entry has been read and false on any exception.
	 */
	public static boolean unzipObb(Activity activity,String filePath,String filename) {
		// 例外キャッチを兼ねて
		try {
			File folder = new File(getObbFilePath(activity));
			// mkdir makes only the last level, so this relies on external storage already
			// existing.
			folder.mkdir();
		}
		catch(Exception e) {
		}

		ZipInputStream zis = null;
		FileOutputStream fout = null;
		try {
			InputStream is = new FileInputStream(filePath+"/"+filename);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			byte[] buffer = new byte[1024*64];
			int count;
			String outputPath = getObbFilePath(activity);

			while ((ze = zis.getNextEntry()) != null) {
				String filenamePart = ze.getName();

				// 展開先フォルダの外を指すエントリは展開しない
				if (!isInsideFolder(outputPath, outputPath + "/" + filenamePart)) {
					continue;
				}

				if (ze.isDirectory()) {
					// Android側に保存するフルパス
					File dir = new File(outputPath + "/" + filenamePart);
					dir.mkdirs();
					continue;
				}
				
				// swfファイルのみ展開する
				if ( filenamePart.indexOf(".swf") != -1 ) {
					FolderCheck(activity,outputPath + "/" + filenamePart);
					fout = new FileOutputStream(outputPath + "/" + filenamePart);
					while ((count = zis.read(buffer)) != -1) {
						fout.write(buffer, 0, count);
					}
					fout.close();
					zis.closeEntry();
				}
			}
			zis.close();
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
			Log.e("IOException :",e.toString());
		}
		catch (Exception e1){
			Log.e("IOException :",e1.toString());
		}
		finally {
			// closeStream ignores null and close errors, so closing streams again after the
			// success path closed them does no harm.
			closeStream(fout);
			closeStream(zis);
		}

		return false;
	}
	
	// パスがフォルダ内に収まっているかどうか
	private static boolean isInsideFolder(String baseFolder, String targetPath) throws IOException {
		// Both paths are made canonical so .. and symbolic links are resolved before comparing;
		// the separator is appended so that /a/bc is not counted as inside /a/b.
		String base = new File(baseFolder).getCanonicalPath();
		String target = new File(targetPath).getCanonicalPath();
		return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	// ストリームを閉じる(エラー時の後始末)
	private static void closeStream(Closeable stream) {
		try {
			if (stream != null) stream.close();
		}
		catch (IOException e) {
		}
	}
	
	// 展開
	private static boolean unpackZip(Activity activity,String path, String zipname)
	{
		// 例外キャッチを兼ねて
		try{
			prepareFolder(activity);
		}
		catch(Exception e){
		}
		
		InputStream is;
		ZipInputStream zis = null;
		FileOutputStream fout = null;
		try 
		{
			is = new FileInputStream(path + "/" + zipname);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			byte[] buffer = new byte[1024*64];
			int count;
			
			while ((ze = zis.getNextEntry()) != null) 
			{
				String filename = ze.getName();
				
				// 展開先フォルダの外を指すエントリは展開しない
				if (!isInsideFolder(path, path + "/" + filename)) {
					continue;
				}
				
				// Need to create directories if not exists, or
				// it will generate an Exception
				if (ze.isDirectory()) {
					File fmd = new File(path + "/" + filename);
					fmd.mkdirs();
					continue;
				}
				
				fout = new FileOutputStream(path + "/" + filename);

				// 自分のサイトなんで、output StreamをjsonStringに展開する。
				ByteArrayOutputStream jsonBytes = new ByteArrayOutputStream();
				
				while ((count = zis.read(buffer)) != -1) 
				{
					jsonBytes.write(buffer,0,count);
				}
				// Each entry is held whole in memory before being decoded as UTF-8, so every file
				// must fit in the heap.
				String jsonString = jsonBytes.toString("UTF-8");

				// Keys keep only the last segment, so dir/sub/a.json becomes a.json; two entries
				// with the same bare name in different folders share a key, and the later one
				// wins.
				String[] simpleFilenames = filename.split("/",0);
				String simplefileName = simpleFilenames[simpleFilenames.length-1];
				
				byte[] headBytes = Arrays.copyOf(jsonString.getBytes(), 4);
				String headDump = simplefileName+">"+String.format("%02x:%02x:%02x:%02x:",headBytes[0],headBytes[1],headBytes[2],headBytes[3]);
				
				_downloadMap.put(simplefileName, jsonString);
				fout.close();
				zis.closeEntry();
			}
			zis.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			Log.e("IOException :",e.toString());
			// On failure, _downloadMap keeps any entries already added before the error.
			return false;
		}
		catch(Exception e)
		{
			Log.e("IOException :",e.toString());
			return false;
		}
		finally
		{
			closeStream(fout);
			closeStream(zis);
		}
		
		return true;
	}
	
	/**
	 * Activityを受け取りて、データファイルをHttpDLする
	 * */
	public static void startDownload(final Activity activity){

		// ステータス初期化
		_currentStatus= _inDownload;
		// Reset before the thread starts, so a poll right after this call reads 0.0.0 rather than
		// the previous run's values.
		_totalBytes   = 0;
		_currentBytes = 0;

		// 非同期にさせないと、UIスレッドとのブロックが起きるのでthread化
		new Thread(new Runnable() {
	        public void run() {
	        	doStartDownload(activity);
	        }
	    }).start();

		return;
	}
	
	/**
	 * Activityを受け取りて、データファイルをHttpDLして展開する
	 * */
	public static void doStartDownload(final Activity activity){
		
		_downloadMap 		= new HashMap<String,String>();
		_activity			= activity;

		// The zip has a fixed name under the URL from CGMDataMan.getServerUrl.
		String url = CGMDataMan.getServerUrl() + "/angeldrop_basedata.zip";
		String filePath, filename;
		filename = httpRequest(url);
		// httpRequest returns null for a failure and "" for a 304; anything else is the name of
		// the saved file.
		if (filename == null) {
			_currentStatus = _Error;
			Log.e("httpRequest","fileName == null");
			return; // 異常終了
		}
		if (filename.length() == 0) { // 更新なかった場合など
			Log.e("httpRequest","fileName.length() == 0");
			_currentStatus = _NoNeedDownload;
			return;
		}
		
		// 戻り値はファイル名で返る
		Log.e("httpRequest","fileName.length() == :"+filename);
		// httpRequest saved the file in this same folder, so unpackZip gets the folder and the
		// bare name.
		filePath = _activity.getFilesDir().getAbsolutePath();
		_currentStatus= _inExtract;
		if (unpackZip(activity,filePath,filename) == false) {
			Log.e("unpackzip Error","unpackzip Error:"+filename);
			_currentStatus = _Error;
			// Clearing the ETag stops the next request from getting a 304 for a download that
			// failed to unpack.
			setETag(""); // ETagをリセットして、次回はDLさせる
			return;
		}
		Log.e("unpackzip Error","unpackzip Success:"+filename);

 		_currentStatus = _Success;

	}
	
	/**
	 * Builds the temporary file name from the current time; MONTH is zero-based, so March adds 2,
	 * and no field is zero-padded.
	 */
	private static String getFilename(){
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);
		return "tmp"+year+month+day+hour+min+sec;
		
	}
	
	/**
	 * URLからファイルをダウンロードしてfilesフォルダ内に保存し、ファイル名を返す。
	 * 更新がなければ空文字、エラー時はnullを返す。
	 * */
	public static String httpRequest(String urlStr) {
		String fileName = "";
		
		_currentStatus	= _inDownload;
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(urlStr);
		HttpParams httpParamsObj = client.getParams();
		
		// _currentEtag初期化
		_currentEtag = getETag();
		// If-None-Match is sent only for a non-empty stored ETag, so after clearCache or a failed
		// unpack the server answers with the full body.
		if (_currentEtag != null && _currentEtag.length() > 0) {
			get.setHeader("If-None-Match", _currentEtag);
			Log.e("_currentEtag",_currentEtag);
		}
		
		// Limits connection setup to 5000 ms.
		HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000);

		fileName = getFilename(); // とりあえずTmpファイルの名前を
		File outputFile = null;
		BufferedOutputStream bufferedOutputStream = null;
		try {
	        HttpResponse response;
	        response = client.execute(get);
	        StatusLine statusLine = response.getStatusLine();
	        int status = statusLine.getStatusCode();
	        // A 304 returns before any file is created; the finally block still shuts the client
	        // down.
	        if(status == HttpStatus.SC_NOT_MODIFIED) {
	        	Log.e("httpRequest","statusCode == 304");
	        	return "";
	        }
	        if(status != HttpStatus.SC_OK) {
	        	Log.e("httpRequest","httpRequest:"+status);
	        	return null;
	        }

	        // Server側のETagを保持
			Header eTagHead = response.getFirstHeader("ETag");
			if (eTagHead != null) {
				_currentEtag = eTagHead.getValue();
			}
	        
	        
	        // 内部ストレージのTmpファイル
	        int filesize = (int) response.getEntity().getContentLength();
	        _totalBytes = filesize;
	        InputStream inputStream = response.getEntity().getContent();
	        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, 1024*10);
			String filePath = _activity.getFilesDir().getAbsolutePath();
 	        outputFile = new File(filePath+"/",fileName);
			// Opened without append, so an existing file with the same name is overwritten.
			bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(outputFile, false), 1024*10/*buffer*/);

			byte[] data = new byte[1024*10];
			int size;
			while (-1 != (size = bufferedInputStream.read(data))) {
				bufferedOutputStream.write(data, 0 /*buffer*/, size);
				_currentBytes += size;
			}
			bufferedOutputStream.flush();
			bufferedOutputStream.close();
			bufferedInputStream.close();

			setETag(_currentEtag);
	        
		} catch (Exception e) {
			// XXX　不正系が入っている可能性があるので生まれたファイルを即時削除
			closeStream(bufferedOutputStream);
			// Any exception deletes the partial file and returns null, which doStartDownload turns
			// into _Error.
			if (outputFile != null) {
				outputFile.delete();
			}
			Log.e("httpRequest","Exception:"+e.toString());
			return null;
		} finally {
			// Runs on every return, including the 304 and non-200 paths.
			client.getConnectionManager().shutdown();	
		}
		return fileName;
	}
	
	public static String getOutputPath() {
		// Returns the public Pictures folder with a trailing slash, or null if it neither exists
		// nor can be made.
		File outSavePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String outputPath = null;
		if(outSavePath.exists() || outSavePath.mkdir()) {
			outputPath = outSavePath.getAbsolutePath() + "/";
		}
		return outputPath;
	}
	
    public static void setGallery(Context cont, String outputPath) {
        // Gallery更新を依頼
    	MediaScannerConnection.scanFile(cont, new String[] { outputPath }, new String[] { "image/png" }, null);
        return;
    }

	// MemoryInfoを収集する
    public static String getHeapInfo(Context context) {
        // Memory info
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // Returns one string: system free memory, the low-memory flag and threshold, then
        // allocated native heap, used Java heap (total minus free) and the maximum Java heap.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        // heap limit
        String retString = "All heap:" + mi.availMem + " lowMemory:"+mi.lowMemory + " thres:"+mi.threshold; 
        
        // heap info
        long nativeHeapSize = Debug.getNativeHeapAllocatedSize();
        Runtime runtime = Runtime.getRuntime();  
        long usedMemSize = (runtime.totalMemory() - runtime.freeMemory());  

        long maxMemory = runtime.maxMemory();
        retString += "nativeHeap:"+nativeHeapSize + " javaHeap:"+usedMemSize + " maxJavaHeap:"+maxMemory;
        
        return retString;
    }


}
