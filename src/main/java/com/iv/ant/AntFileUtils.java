/*
 * Maps URL paths onto folders and files under an app root folder on mounted external storage. It
 * creates folders on demand and rejects any target whose canonical path falls outside its folder.
 * saveImageToStorage shows the usual order: take the folder and file names from the URL, call
 * ensureFolder, probe that the folder is writable, then write the bytes and return an int error
 * code. Other helpers copy or move files between such folders, read a text file into one string,
 * and delete the files in a directory tree. Every method is static, and the class holds no state
 * except constants.
 */
package com.iv.ant;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;

/*
 * AntZCamera folder lives on the mounted external storage, e.g.
 * /mnt/sdcard/.AntZCamera, with one subfolder per download folder.
 */
public final class AntFileUtils {
	private static final String TAG = "AntFileUtils";
	private static final boolean DEBUG = AntConfig.DebugLog;
	
	public final static int ERR_UNKONWN = 0;
	public final static int ERR_MOUNT_FAIL = 1;   //storage not mounted or folder can not be created
 	public final static int ERR_READONLY = 2;  //file system is read only
 	public final static int ERR_IO_ERROR = 3; //write error
 	public final static int ERR_NO_SPACE = 4;  //storage is full
 	public final static int ERR_NOT_FOUND = 5;  //file can not be opened
 	/**
 	 * Success is -1 so it cannot be confused with ERR_UNKONWN, which is 0.
 	 */
 	public final static int ERR_NONE = -1; 
	
	public static final String APP_ROOT_FOLDER = ".AntZCamera";
	
	public static String folderNameFromUrl(URL url){
		 return folderNameFromUrl(url.getPath());
	}
	
	/**
	 * Takes the segment between the last two slashes. For "/a/folder/tt.jpg", end=9 and begin=2,
	 * so substring(3,9) is "folder". "/tt.jpg" gives "", and a path with no slash throws
	 * StringIndexOutOfBoundsException because it calls substring(0,-1).
	 */
	public static String folderNameFromUrl(String path){
		 // "/folder/tt.jpg" -> "folder"
 		 int end = path.lastIndexOf('/');
 		 int begin = path.lastIndexOf('/', end-1);
 		 return path.substring(begin+1, end);
	}

	public static String folderPathOfFile(String fileAbsPath){
		// Returns everything before the last slash, so "/x/y.jpg" gives "/x". A path with no slash
		// throws.
		int index = fileAbsPath.lastIndexOf('/');
		return fileAbsPath.substring(0, index);
	}
	
	public static String fileNameFromUrl(URL url){
		return fileNameFromUrl(url.getPath());
	}
	
	public static String fileNameFromUrl(String path){
		// With no slash, lastIndexOf gives -1, so the whole string is returned.
		return path.substring(path.lastIndexOf('/')+1);
	}

	public static boolean checkFileExists(URL url){
		// Only builds the path and never creates folders. When storage is unmounted the path is
		// null and the result is false.
		String absPath = buildAbsolutePath(folderNameFromUrl(url), fileNameFromUrl(url));
		boolean res = (absPath==null)?false:(new File(absPath)).exists();
		if(DEBUG){
			Log.d(TAG, "checkFileExist:"+res);
		}
		return res; 
	}
	
	public static boolean checkFileExists(String openPath){
		boolean res = (openPath==null)?false:(new File(openPath)).exists();
		if(DEBUG){
			Log.d(TAG, "checkFileExist:"+res);
		}
		return res; 
	}
	
 	/**
 	 * Returns the root itself when folderName is null. Returns null when storage is unmounted,
 	 * when the root or subfolder cannot be created, or when the name resolves outside the root,
 	 * such as "../x".
 	 */
 	public static File ensureFolder(String folderName){
 		File fWorkFolder = null;  // make sure working folder exists
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			// We can read and write 
			fWorkFolder =  new File(Environment.getExternalStorageDirectory(), APP_ROOT_FOLDER);
			 
			if (!fWorkFolder.exists() ){
				fWorkFolder.mkdir();
			}
			// Checked again after mkdir, so an existing or newly made root passes and a failed
			// mkdir leads to null.
			if(fWorkFolder.exists()){
				if(folderName==null){
					return fWorkFolder;
				}
				
				File target = new File(fWorkFolder, folderName);
				// The check runs before mkdirs, so an escaping name never creates a folder outside
				// the root.
				if(!isWithin(fWorkFolder, target)){
					return null;
				}
				fWorkFolder = target;
				
				if(!fWorkFolder.exists()){
					fWorkFolder.mkdirs();
				}
					
				if(!fWorkFolder.exists()){
					fWorkFolder = null;
				}
			}else{
				fWorkFolder = null;
			}
		}
		return fWorkFolder;
	}

	/**
	 * Canonical paths resolve ".." and links. Adding the separator stops "/root2" from counting as
	 * inside "/root". An IOException counts as outside.
	 */
	private static boolean isWithin(File base, File file){
		try {
			String basePath = base.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(basePath) || path.startsWith(basePath + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
 	
 	/**
 	 * Joins the segments as text only, with no containment check and no folder creation. A null
 	 * folderName or fileName is skipped, so ("f","t.jpg") gives "<ext>/.AntZCamera/f/t.jpg" and
 	 * (null,null) gives the root.
 	 */
 	public static String buildAbsolutePath(String folderName, String fileName){
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			final String extStorageDirectory = Environment.getExternalStorageDirectory().getPath(); 
			StringBuilder builder = new StringBuilder();
			builder.append(extStorageDirectory);
			builder.append("/");
			builder.append(APP_ROOT_FOLDER);
			
			if(folderName!=null){
				builder.append("/");
				builder.append(folderName);
			}

			if(fileName!=null){
				builder.append("/");
				builder.append(fileName);
			}
			
			return builder.toString();
		}
		return null;
	}

 	public static boolean storageWritable(File storageDirectory){
 		try {
 			// Writes and deletes a 5-byte probe file. Any IOException on create, write or close
 			// means not writable.
 			File file = new File(storageDirectory, ".writable");
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
			bos.write("test!".getBytes(), 0, 5);
			bos.close();
			file.delete();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
 		
 		if(DEBUG){
 			Log.d(TAG, "folderName="+storageDirectory.getPath()+" .writable ok");
 		}	
 		
 		return true;
 	}	

	
	//Return: determine Error or success
	public static int saveImageToStorage(final URL url, final byte[] buf, int mDataLen ){	
		//save binary data to SD or MICRO SD
		if(DEBUG){
			Log.d(TAG, "saveImageToStorage Start");
		}	
		
		// Returns the code of the first step that fails, else ERR_NONE. Writes the first mDataLen
		// bytes of buf and replaces any existing file.
		String folderName = folderNameFromUrl(url);
		String fileName = fileNameFromUrl(url);
		
		File workFolder = ensureFolder(folderName);
		if(workFolder==null){
			return ERR_MOUNT_FAIL;
		}
		
		if(!storageWritable(workFolder)){
			return ERR_READONLY;
		}
		
		File file = new File(workFolder, fileName);
		// The file name cannot contain a slash, but ".." still resolves to the parent folder. That
		// case is reported as ERR_NOT_FOUND.
		if(!isWithin(workFolder, file)){
			return ERR_NOT_FOUND;
		}
		if(file.exists()){
			if(DEBUG){
				Log.d(TAG, "old file exist, override !");
			}
		}
		
		int errorCode = ERR_NONE;
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(file));
			// An mDataLen larger than buf throws IndexOutOfBoundsException, which the generic
			// catch reports as ERR_IO_ERROR.
			bos.write(buf, 0, mDataLen);
			
			if(DEBUG){
				Log.d(TAG, "saveImageToStorage Done!!!");
			}	
	        bos.close();
	        
	    }catch(FileNotFoundException e) {
	    	errorCode = ERR_NOT_FOUND;
	        e.printStackTrace();
	        
	    }catch(Exception e) {
	    	errorCode = ERR_IO_ERROR;
        	e.printStackTrace();
        	try {
				bos.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
	    }
	    
		return errorCode;
	}
	
	public static void writeDisk(String wikiUrlName, String fileName, byte[] mFileData) {
		try {
			// Failures are only printed. A file name that escapes the folder returns without
			// writing.
			File dir = ensureFolder(wikiUrlName);
			
			File file = new File(dir, fileName);    
			if(dir!=null && !isWithin(dir, file)){
				return;
			}
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(mFileData);
			fos.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Copies in 1 KB chunks and returns true only after both streams close. Any IOException,
	 * including a missing source, returns false. The result of deleting the source is not checked.
	 */
	public static boolean copyFile(final String srcFolder, final String name, final String destFolder, 
				final boolean changeFavorFlag){
		try {
			File srcDir = ensureFolder(srcFolder);
			File destDir = ensureFolder(destFolder);
		
			File srcFile = new File(srcDir, name);
			File destFile = new File(destDir, name);
			if((srcDir!=null && !isWithin(srcDir, srcFile)) || (destDir!=null && !isWithin(destDir, destFile))){
				return false;
			}
		
			FileInputStream fis = new FileInputStream(srcFile);
			FileOutputStream fos = new FileOutputStream(destFile);
			
			int bytesRead=0; 
			byte[] buffer = new byte[1024]; 
			// read returns -1 at end of stream, which ends the loop.
			while((bytesRead = fis.read(buffer)) > 0){    
				fos.write(buffer, 0, bytesRead);    
			}
			fis.close();
			fos.close();
			
			// a set flag turns the copy into a move
			if(changeFavorFlag){
				 srcFile.delete();
			}
			
			return true;
		
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Line terminators are dropped, so a file holding "a\nb" yields "ab". Returns null if the file
	 * is missing or unreadable.
	 */
	public static String readJsonFileAsString(String fileName){
		StringBuffer fileBuffer = new StringBuffer("");    
        try {
        	File readFile = new File(fileName);
            FileReader freader = new FileReader(readFile);
            String buf = null;  
            BufferedReader rd = new BufferedReader(freader, 8);    
            while ((buf = rd.readLine()) != null) {
                if(DEBUG){
                	Log.d(TAG, "file buf>>"+buf);  
                }
                fileBuffer.append(buf);
            }    	             
            rd.close();       
            freader.close();
        } catch (FileNotFoundException e) {    
            e.printStackTrace();
            return null;
        }catch (IOException e) {    
            e.printStackTrace();
            return null;
        }
		return fileBuffer.toString(); 
	}
	
	public static void emptyDir(String path){
		emptyDir(new File(path));
	}
	
	/**
	 * Recursion deletes only files. Every directory, including dir itself, is kept.
	 */
	public static void emptyDir(File dir){
	    if(dir.isDirectory()){
	        File[] files = dir.listFiles();
	        for(int i=0; i<files.length; i++){
	            emptyDir(files[i]);
	        }
	    }else{
	        dir.delete();
	    }
	}
}
