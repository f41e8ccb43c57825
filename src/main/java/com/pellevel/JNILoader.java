package com.pellevel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

public class JNILoader {
    /**
     * Builds the platform suffix for the library name. For example, amd64 on Linux gives
     * "-linux-x64.so" and amd64 on Windows gives "-x64.dll".
     */
    private static String getLibExtension() {
        String arch = java.lang.System.getProperty("os.arch");
        arch = arch.toLowerCase();
        if (arch.equals("amd64") || arch.equals("x86_64")){
            arch ="x64";
        } else if (arch.equals("i386") || arch.equals("i586") || arch.equals("i686")) {
            arch = "x86";
        }
        
        String os = System.getProperty("os.name");
        // HP-UX is matched whole because its first three letters would give "hp-". Any other
        // os.name must have at least three characters.
        if (os.equals("HP-UX")) {
            os = "hpux";
        } else {
            os = os.substring(0, 3).toLowerCase();
        }
        
        String ext;
        if (os.equals("win")) {
        	ext = "-" + arch + ".dll";
        } else {
            ext = "-" + os + "-" + arch + ".so";
        }
        
        return ext;
    }

    /**
     * Loads the native library for this platform from the classes directory if there is one, or
     * else from a new copy in the temp directory named with the process ID. Throws IOException
     * when the library resource cannot be found.
     */
    public static void loadLib(Class<?> cls, String libPath) throws IOException {
        String resourcePath = libPath + getLibExtension();
        String location =  cls.getProtectionDomain().getCodeSource().getLocation().toString();
        
        // running from a classes directory
        if (location.startsWith("file:") && !location.toLowerCase().endsWith("jar")) {
            if (!location.endsWith("/"))
                location += "/";

            // The URL's escapes (a space is %20) are decoded, and a Windows drive keeps no leading slash.
            String path = new File(URI.create(location)).getPath() + File.separatorChar + resourcePath;
            path = path.replace('/', File.separatorChar);
            System.load(path);
            return;
        }
        
        int idx = resourcePath.lastIndexOf('/');
        final String fileName = resourcePath.substring(idx + 1);
        // The process ID and a unique part give each load its own new copy. For example,
        // "lib/opapi-x64.dll" in process 1234 becomes "opapi-x64-1234-<unique>.dll".
        String processSuffix = "-" + getProcessID(cls, resourcePath);
        // The name is split at the first dot, so any dots before the extension move behind the
        // process ID.
        int dotIndex = fileName.indexOf('.');
        String tmpName = fileName.substring(0, dotIndex) + processSuffix + "-";

        InputStream in = null;
        BufferedInputStream bis = null;
        FileOutputStream out = null;

        String tmpDir = System.getProperty("java.io.tmpdir");
        // The file is created new, so no file that was there before is loaded.
        final File tmp = File.createTempFile(tmpName, fileName.substring(dotIndex), new File(tmpDir));
        final String tmpFile = tmp.getPath();
        tmp.deleteOnExit();

        // jar shell
        if (location.toLowerCase().endsWith("jar")) {
            if (!location.startsWith("jar:"))
                location = "jar:" + location;
            String path = location + "!/" + resourcePath;

            URL url = null;
            try {
                url = new URL(path);
                in = url.openStream();
            } catch (Exception ex) {
                ex.printStackTrace();
                in = null;
            }
        }

        // The class-loader lookup is used when the jar URL fails or the code is not in a jar.
        if (in == null) {
            in = cls.getResourceAsStream("/" + resourcePath);
        }

        if (in == null) {
            throw new IOException("can't found " + resourcePath);
        }

  
        Logger.getAnonymousLogger().info("copy to " + tmpFile);
        bis = new BufferedInputStream(in);
        try {
            out = new FileOutputStream(tmp);

            // Copies in 4096-byte chunks until read returns 0 or -1.
            byte[] buffer = new byte[1024 << 2];
            int bytes;
            while ((bytes = bis.read(buffer)) > 0) {
                out.write(buffer, 0, bytes);
            }
            out.flush();    
        } finally {
            if (in != null) {
                in.close();
            }

            if (out != null) {
                out.close();
            }
        }
       
        System.load(tmpFile);
        // The hook unloads the library so the file is no longer held when deleteOnExit removes it.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                freeDll(tmp);
            }
        });
    }
    
     
    /**
     * Finds the entry in the class loader's private nativeLibraries whose name equals tmp's
     * canonical path, the name the class loader records. It finalizes that entry to unload it
     * and drops it from the list. Any reflection failure is printed and ignored.
     */
    private static void freeDll(File tmp) {
    	try{
	        ClassLoader classLoader = JNILoader.class.getClassLoader();
	        Field field = ClassLoader.class.getDeclaredField("nativeLibraries");
	        field.setAccessible(true);
	        Vector<?> libs = (Vector<?>) field.get(classLoader);
	
	        
	        Iterator<?> it = libs.iterator();
	        while(it.hasNext()){
	            Object lib=it.next();  
	            Field[] fields=lib.getClass().getDeclaredFields();
	            boolean found = false;
	            for(int k=0;k<fields.length;k++){
                     if(fields[k].getName().equals("name")){
                          fields[k].setAccessible(true);
                          
                          String dllPath = fields[k].get(lib).toString(); 
                          
                          if(dllPath.equals(tmp.getCanonicalPath())){
                        	   found = true;
		                       break;
		                  }
                     }
	            }
	            
	            if(found){
	                Method finalizer= lib.getClass().getDeclaredMethod("finalize");
	                finalizer.setAccessible(true);
	                finalizer.invoke(lib);
	                it.remove();
	            }
	        }
	        
    	}catch(Exception e){
		   	e.printStackTrace();
	    }
    }
    
    /**
     * RuntimeMXBean names look like "pid@host". For example, "1234@host" gives "1234".
     */
    private static String getProcessID(Class<?> cls, String filename) {

    	String processName = ManagementFactory.getRuntimeMXBean().getName();
    	return processName.substring(0, processName.indexOf('@'));
    }
}
