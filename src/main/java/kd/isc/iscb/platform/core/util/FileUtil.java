/*
 * File-system helpers for the export utilities. They sanitize file names and build and create
 * paths under user.home/downloads/temp. They also delete files and directory trees, create
 * directories level by level, and register a download permission for a temp-file URL in a
 * distributed cache. Paths that getLocalPath, delete(String) and checkDirectory (when creating)
 * build or remove first pass through checkFilePath.
 */
package kd.isc.iscb.platform.core.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class FileUtil {
    /**
     * Matches whitespace, both slash kinds and colon, the characters * ? " < > |, and @ # $ % ^ !
     * & ` '; removeIllegalChar drops each match rather than replacing it.
     */
    private static final Pattern ILLEGAL_CHAR_PATTERN = Pattern.compile("[\\s\\\\/:*?\"<>|@#$%^!&`']");
    public static final String USER_HOME = System.getProperty("user.home");
    public static final String SUFFIX = ".dts";
    
    private static Log logger = LogFactory.getLog(FileUtil.class);
    
    private static String[] speChar={"+","/","?","%","#","&","="};//文件去掉特殊符号
    
    public static String removeIllegalChar(String fileName) {
        Matcher matcher = ILLEGAL_CHAR_PATTERN.matcher(fileName);
        return matcher.replaceAll("");
    }

    /**
     * Strips each of + / ? % # & = wherever it occurs. Unlike removeIllegalChar, it leaves
     * whitespace in place.
     */
    public static String replaceSpeChar(String str){
        for (String c:speChar){
            if (str.contains(c)){
                str=str.replace(c,"");
            }
        }
        return str;
    }


    public static String getLocalPath(String fileName) {
        return getLocalPath(fileName, SUFFIX);
    }
    
    /**
     * The parent directories and an empty file are created only when the parent directory is
     * missing. If the parent already exists, the path is returned without touching the file.
     */
    public static String getLocalPath(String fileName, String suffix) {
        String filePath = USER_HOME+File.separator+"downloads"+File.separator+"temp"+File.separator + fileName + suffix;
        checkFilePath(filePath);
        File file = new File(filePath);
        if(!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
            try {
                boolean isExisted = file.createNewFile();
                if(isExisted) {
                    logger.warn("[" + filePath + "]文件路径下已存在文件[" + fileName + "]");
                }   
            } catch (IOException e) {
                throw new IscBizException(
                        String.format(ResManager.loadKDString("在%s下创建文件或目录异常！", "FileUtil_13", "isc-iscb-platform-core"), filePath),
                        e);
            }
        }
        return filePath;
    }

    /**
     * listFiles returns null for anything that is not a directory, so only plain or missing paths
     * are handed to File.delete. A directory always returns false with a warning. A null path
     * returns false without logging.
     */
    public static boolean delete(String filePath) {
        if (filePath == null) {
            return false;
        }
        checkFilePath(filePath);
        File file = new File(filePath);
        boolean result = false;
        if(file.listFiles() == null) {
            result = file.delete();
        }
        if(!result) logger.warn("删除文件" + filePath + "失败!");
        return result;
    }
    
    public static void delete(List<String> paths){
    	if(CollectionUtils.isEmpty(paths)) {
    		return;
    	}
    	for(String path : paths) {
    		delete(path);
    	}
    }
    
	public static void delete(File file) {
		if (file != null) {
			delete(file.getAbsolutePath());
		}
	}
	
	/**
	 * Recurses depth-first so that children are removed before their directory; failures are only
	 * logged.
	 */
	public static void deleteAll(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null || files.length == 0) {
				// 无子文件，直接删除
				if (!file.delete()) {
					logger.warn("删除文件夹："+file.getAbsolutePath()+"失败.");
				}
			} else {
				for (File f : files) {
					deleteAll(f);
				}
			}
		}
		boolean delete = file.delete();
		if (!delete) {
			logger.warn("删除文件"+file.getAbsolutePath()+"失败.");
		}
	}

    
    /**
     * Normalizes both slash kinds to the platform separator and trims the result. With createDir,
     * each prefix ending at a separator is created in order, starting the search at index 1 so a
     * leading separator is skipped, and then the full path. For example, "/a/b/c" creates "/a",
     * then "/a/b", then "/a/b/c". Any failing mkdir throws RuntimeException.
     */
    public static String checkDirectory(boolean createDir, String dir) {
        dir = dir.replace('/', File.separatorChar);
        dir = dir.replace('\\', File.separatorChar);
        dir = dir.trim();
        if (!createDir) {
            return dir;
        }
        checkFilePath(dir);        
        File file = new File(dir);
        if (file.exists()) {
            return dir;
        }
        for (int i = dir.indexOf(File.separatorChar, 1); i > 0; i = dir.indexOf(File.separatorChar, i + 1)) {
            file = new File(dir.substring(0, i));
            if (!file.exists()) {
                if (!file.mkdir()) {
                    throw new RuntimeException("Create file directory " + file + " failed!");    
                }
            }
        }
        file = new File(dir);
        if (!file.exists()) {
            if (!file.mkdir()) {
                throw new RuntimeException("Create file directory " + file + " failed!");    
            }
        }
        return dir;
    }
    
    /**
     * A false result from createNewFile is only logged; other exceptions are rethrown through D.e.
     */
    public static File createNewFile(String path, String name, String suffix) {
        String filePath = path + File.separator + name + suffix;
        File file = new File(filePath);
        if(!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    logger.warn("文件：" + filePath + "已存在。");
                }
            } catch (Exception e) {
                throw D.e(e);
            }
        }
        return file;
    }
    
    /**
     * Reads the temp file id from the URL's "id" parameter. It then stores a JSON map of entity
     * number, app id and permission item under "TempFileCheckId:<id>" in formId's distributed
     * cache for 600 seconds.
     */
    public static void addDownloadPermission(String formId, String urls, String appId) {
    	String tempFileId = UrlUtil.getParam(urls, "id");
    	Map<String, Object> refEntitiyMap = new HashMap<>(3);
    	refEntitiyMap.put("entityNum", formId);
    	refEntitiyMap.put("appId", appId);
    	refEntitiyMap.put("permissionItemId", "47150e89000000ac");
    	DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(formId);
    	redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 10 * 60);
    }
    
    public static void checkFilePath(String filePath) {
    	kd.isc.iscb.util.misc.FileUtil.checkFilePath(filePath);
    }

}
