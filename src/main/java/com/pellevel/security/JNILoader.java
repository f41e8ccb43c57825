/*
 * Loads a platform-specific native library that sits next to a class, either in place from a class
 * directory or by copying it out of a jar or classpath resource into a temp file. getLibExtension
 * builds the platform suffix, and getProcessID and toHexString tag the temp file name with the
 * process id and a short hash of the resource path. At shutdown, freeDll unloads the copied
 * library through reflection on the class loader's library list, and the temp file is marked for
 * deletion on exit.
 */
package com.pellevel.security;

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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Vector;

/**
 * Jni加载器, 用于区分不同架构和操作系统平台的lib
 */
public class JNILoader {

    /**
     * 获取动态链接库扩展名
     */
    private static String getLibExtension() {
        // Example: "amd64" becomes "x64"; any other value, such as "sparcv9", passes through
        // lowercased.
        String arch = System.getProperty("os.arch");
        arch = arch.toLowerCase();
        if (arch.equals("amd64") || arch.equals("x86_64")) {
            arch = "x64";
        } else if (arch.equals("i386") || arch.equals("i586") || arch.equals("i686")) {
            arch = "x86";
        }

        String os = System.getProperty("os.name");
        if (os.equals("HP-UX"))
            os = "hpux";    // hpux
        else
            os = os.substring(0, 3).toLowerCase(); //取首三位字符, 如“win”，“lin”or“sun”

        String ext;
        // So x64 Linux yields "-lin-x64.so" and 64-bit Windows yields "-x64.dll".
        if (os.equals("win"))
            ext = "-" + arch + ".dll";    // -x86.dll, -x64.dll
        else
            ext = "-" + os + "-" + arch + ".so";    // -lin-x86.so, -sun-x64.so, -hpux-x86.so

        return ext;
    }

    /**
     * 加载动态链接库
     */
    public static void loadLib(Class<?> owner, String libPath) throws IOException {
        String arch = System.getProperty("os.arch");
        String os = System.getProperty("os.name");

        // Names shorter than three characters are kept whole, so they fail the platform check
        // below.
        if (os.length() >= 3) { // win,lin,aix,sun
            os = os.substring(0, 3).toLowerCase();
        }

        // Any other platform, such as "mac", and any arch containing "arm" or "arch" return
        // silently without loading anything.
        if (!(os.equals("win") || os.equals("sun") || os.equals("aix") || os.equals("lin"))
                || arch.indexOf("arch") > -1 || arch.indexOf("arm") > -1) {
            return;
        }

        // Example: libPath "lib/foo" on x64 Linux gives "lib/foo-lin-x64.so", relative to the
        // class location or the classpath root.
        String resourcePath = libPath + getLibExtension();

        // 获取类所在位置
        String location = owner.getProtectionDomain().getCodeSource().getLocation().toString();
        // Classes come from a plain directory, so the library is loaded in place without copying.
        // The URL's escapes are decoded, e.g. "file:/opt/my%20app/classes/" gives "/opt/my app/classes".
        if (location.startsWith("file:") && !location.toLowerCase().endsWith("jar")) {
            // 类加载器直接访问的文件目录
            if (!location.endsWith("/")) {
                location += "/";
            }
            String path = new File(URI.create(location)).getPath() + File.separatorChar + resourcePath;
            path = path.replace('/', File.separatorChar);

            System.load(path);
            return;
        }


        int slashIndex = resourcePath.lastIndexOf('/');
        String fileName = resourcePath.substring(slashIndex + 1);
        String processSuffix = "-" + getProcessID(owner, resourcePath);
        // The first dot splits the temp file name, so "foo-lin-x64.so" gives prefix "foo-lin-x64"
        // and suffix ".so".
        int dotIndex = fileName.indexOf('.');

        InputStream input = null;
        BufferedInputStream buffered = null;
        FileOutputStream output = null;

        // A jar location gets a "jar:" scheme and "!/" entry path, e.g.
        // "jar:file:/app/x.jar!/lib/foo-lin-x64.so"; a failed open is printed and left null.
        if (location.toLowerCase().endsWith("jar")) {
            if (!location.startsWith("jar:")) {
                // 是文件
                location = "jar:" + location;
            }

            String path = location + "!/" + resourcePath;
            URL url = null;
            try {
                url = new URL(path);
                input = url.openStream();
            } catch (Exception ex) {
                ex.printStackTrace();
                input = null;
            }
        }

        // The classpath lookup covers other locations, such as a non-file URL, and also a failed
        // jar open.
        if (input == null)
            input = owner.getResourceAsStream("/" + resourcePath);

        if (input == null)
            throw new IOException("can't found " + resourcePath);

        // The temp name becomes prefix, "-pid_hash-", random digits from createTempFile, then the
        // suffix, so processes and libraries don't collide.
        final File tmp = File.createTempFile(fileName.substring(0, dotIndex) + processSuffix + "-",
                fileName.substring(dotIndex));
        final String tmpFile = tmp.getPath();
        String tmpName = tmp.getName();
        // 退出时删除临时文件
        // Registered before the copy, so a copy that fails to copy or to load is deleted too.
        tmp.deleteOnExit();

        // 拷贝到临时文件
        System.out.println("copy " + tmpName);
        buffered = new BufferedInputStream(input);
        try {
            output = new FileOutputStream(tmp);
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 at end of stream, which ends the loop.
            while ((count = buffered.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
        } finally {
            // Closing the raw stream also releases the buffered wrapper around it.
            if (input != null) input.close();
            if (output != null) output.close();
        }

        // 加载临时文件
        System.load(tmpFile);

        // 注册 dll 销毁函数
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                // Unloads the copy at shutdown via freeDll so the process no longer holds the
                // file.
                JNILoader.freeDll(tmp);
            }
        });
    }

    /**
     * 释放动态链接库文件, 通过反射调用JVM内部的 finalize
     */
    private static void freeDll(File tmp) {
        try {
            // System.load in loadLib records the library under JNILoader's loader, so that is the
            // list searched, and under its canonical path.
            ClassLoader classLoader = JNILoader.class.getClassLoader();

            // nativeLibraries is a private ClassLoader field holding a Vector of loaded-library
            // entries; if it is absent, the exception is printed and nothing is unloaded.
            Field field = ClassLoader.class.getDeclaredField("nativeLibraries");
            field.setAccessible(true);
            Vector<Object> libs = (Vector<Object>) field.get(classLoader);

            Iterator<Object> it = libs.iterator();
            while (it.hasNext()) {
                Object lib = it.next();
                Field[] fields = lib.getClass().getDeclaredFields();
                boolean found = false;

                // Only the entry field called "name" is read; its value is the path passed to
                // System.load.
                for (int i = 0; i < fields.length; i++) {
                    if (fields[i].getName().equals("name")) {
                        fields[i].setAccessible(true);
                        String dllPath = fields[i].get(lib).toString();

                        if (dllPath.equals(tmp.getCanonicalPath())) {
                            found = true;
                            break;
                        }
                    }
                }

                if (found) {
                    // The entry's own finalize unloads the library; removing it from the list
                    // keeps the loader from treating it as loaded.
                    Method finalizer = lib.getClass().getDeclaredMethod("finalize");
                    finalizer.setAccessible(true);
                    finalizer.invoke(lib);

                    it.remove();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String toHexString(byte[] bytes, int limit) {
        StringBuffer sb = new StringBuffer();
        // limit caps the bytes read, so limit 3 gives six hex characters; shorter arrays are read
        // whole.
        int length = (bytes.length > limit) ? limit : bytes.length;
        for (int i = 0; i < length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            // Single-digit values get a leading zero, so byte 0x0A gives "0a" and every byte takes
            // two characters.
            sb.append((hex.length() == 1) ? '0' + hex : hex);
        }
        return sb.toString();
    }

    /**
     * 通过 ManagementFactory.getRuntimeMXBean().getName() 获取PID, 并附加文件名的SHA-1摘要前缀
     */
    private static String getProcessID(Class<?> owner, String filename) {
        String hexDigest = "";

        try {
            // Should SHA-1 be missing, the hash part stays empty and the result is just "pid_".
            MessageDigest hash = MessageDigest.getInstance("SHA-1");
            hash.update(filename.getBytes());
            hexDigest = toHexString(hash.digest(), 3);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        String processName = ManagementFactory.getRuntimeMXBean().getName();
        // The RuntimeMXBean name is read as "pid@host", so "1234@box" gives "1234"; a name without
        // '@' throws.
        String processID = processName.substring(0, processName.indexOf('@'));
        return processID + "_" + hexDigest;
    }
}
