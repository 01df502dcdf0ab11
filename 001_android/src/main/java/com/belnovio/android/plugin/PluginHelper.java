/*
 * Static helpers that turn a plugin jar on disk into running code. validDownloadedPlugin checks
 * that a file opens as a dex. The getClassLoader overloads build a DexClassLoader over the
 * downloaded jar when it validates, and over the default jar otherwise. loadClass and getInstance
 * resolve a class by name and construct it through reflection, and findNativeLib finds a native
 * library. Failures are logged and returned as null or false, except loadClass, which throws on a
 * null loader or an empty name.
 */
package com.belnovio.android.plugin;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.belnovio.android.util.Utility;

import dalvik.system.DexClassLoader;
import dalvik.system.DexFile;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Enumeration;

public class PluginHelper
{
    public static final String kTag  = PluginHelper.class.getName();
    /**
     * Relative to the files dir; used by findNativeLib when the loader is not a DexClassLoader.
     */
    public static final String kDefaultNativelibPath = "/plugin/lib";
    public static final String kDefaultDownloadExtension = ".download";

    public static int loadCount = 0;

    public static final <T> T getInstance(Class<T> pluginClass, Object[] params)
    {
        T instance = null;
        try
        {
            int paramsLength = (null == params) ? 0 : params.length;
            Class<?>[] paramsClass = new Class<?>[paramsLength];
            for (int i = 0; i < paramsLength; i++)
            {
                Object param = params[i];
                if (null == param)
                {
                    paramsClass[i] = Object.class;
                }
                else
                {
                    paramsClass[i] = param.getClass();
                }
            }
            Constructor<T> pluginConstructor = pluginClass.getConstructor(paramsClass);
            if (null != pluginConstructor)
            {
                pluginConstructor.setAccessible(true);
                instance = pluginConstructor.newInstance(params);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return instance;
    }

    public static final ClassLoader getClassLoader(Context context, File defaultPlugin, File downloadedplugin)
    {
        DexClassLoader classLoader = null;
        try
        {
            File outputFolder = new File(Utility.combinePath(context.getCacheDir().getAbsolutePath(), String.valueOf(System.currentTimeMillis())));
            if (!outputFolder.exists())
            {
                outputFolder.mkdirs();
            }
            if (downloadedplugin.exists() && validDownloadedPlugin(downloadedplugin.getAbsolutePath()))
            {
                // nativeLibraryDir exists from API 9, so older systems get no native search path.
                if (Build.VERSION.SDK_INT >= 9)
                {
                    classLoader = new DexClassLoader(downloadedplugin.getAbsolutePath(), outputFolder.getAbsolutePath(), context.getApplicationInfo().nativeLibraryDir, context.getClassLoader());
                }
                else
                {
                    classLoader = new DexClassLoader(downloadedplugin.getAbsolutePath(), outputFolder.getAbsolutePath(), null, context.getClassLoader());
                }
            }
            else if (defaultPlugin.exists())
            {
                if (Build.VERSION.SDK_INT >= 9)
                {
                    classLoader = new DexClassLoader(defaultPlugin.getAbsolutePath(), outputFolder.getAbsolutePath(), context.getApplicationInfo().nativeLibraryDir, context.getClassLoader());
                }
                else
                {
                    classLoader = new DexClassLoader(defaultPlugin.getAbsolutePath(), outputFolder.getAbsolutePath(), null, context.getClassLoader());
                }
            }
        }
        catch (Exception e)
        {
            if (null != e)
            {
                e.printStackTrace();
            }
            classLoader = null;
        }

        return classLoader;

    }

    public static final ClassLoader getClassLoader(Context context, File defaultPlugin, File downloadedplugin, String customLibPath)
    {
        String libPaths = null;
        if (Build.VERSION.SDK_INT >= 9)
        {
            libPaths = context.getApplicationInfo().nativeLibraryDir + File.pathSeparator + customLibPath;
        }
        else
        {
            libPaths = customLibPath;
        }

        try
        {
            File outputFolder = new File(Utility.combinePath(context.getCacheDir().getAbsolutePath(), String.valueOf(System.currentTimeMillis())));
            if (!outputFolder.exists())
            {
                outputFolder.mkdirs();
            }
            DexClassLoader classLoader = null;
            if (downloadedplugin.exists() && validDownloadedPlugin(downloadedplugin.getAbsolutePath()))
            {
                classLoader = new DexClassLoader(downloadedplugin.getAbsolutePath(), outputFolder.getAbsolutePath(), libPaths, context.getClassLoader());
            }
            else if (defaultPlugin.exists())
            {
                classLoader = new DexClassLoader(defaultPlugin.getAbsolutePath(), outputFolder.getAbsolutePath(), libPaths, context.getClassLoader());
            }
            return classLoader;
        }
        catch (Exception e)
        {
            if (null != e)
            {
                e.printStackTrace();
            }
        }

        return null;

    }

    public static final <T> Class<T> loadClass(ClassLoader loader, String className)
    {
        if (null == loader || Utility.stringIsEmpty(className))
        {
            throw new IllegalArgumentException("class loader or class name  null");
        }
        Class<T> result = null;
        try
        {
            result = (Class<T>) loader.loadClass(className);
        }
        catch (ClassCastException ce)
        {
            Utility.LogE(kTag, "can not cast type ");
            ce.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean validDownloadedPlugin(String filePath)
    {
        String tempPath = null;
        try
        {
            Log.d(kTag, "begin valid plugin " + filePath);

            tempPath = Utility.getContext().getCacheDir() + "/.valid_dx";
            DexFile dx = DexFile.loadDex(filePath, tempPath, 0);
            for (Enumeration<String> classNames = dx.entries(); classNames.hasMoreElements();)
            {
                String c = classNames.nextElement();
                Log.d(kTag, "class: " + c);
            }
            dx.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            Log.d(kTag, "end of valid plugin " + filePath);
            File tempFile = new File(tempPath);
            // The temp output is only marked for deletion at process exit.
            tempFile.deleteOnExit();
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static String findNativeLib(String libName, ClassLoader loader, Context context)
    {
        String s = null;
        if(loader != null && loader instanceof DexClassLoader)
        {
            s = ((DexClassLoader)loader).findLibrary(libName);
        }
        else
        {
            File localLibDir = new File(context.getFilesDir().getPath(), kDefaultNativelibPath);
            if (!localLibDir.exists())
            {
                localLibDir.mkdirs();
            }
            String realName = "lib" + libName + ".so";
            File localLibPath = new File(localLibDir, realName);
            s = localLibPath.exists() ? localLibPath.getAbsolutePath() : null;
        }

        return s;
    }
}
