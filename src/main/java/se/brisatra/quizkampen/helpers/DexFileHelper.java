package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * Load classes from the dex file(s) of the app.
 */
public class DexFileHelper {

   /**
    * These names must match what the multidex support library writes; otherwise secondary dex
    * files are not found.
    */
   private static final String EXTRACTED_NAME_EXT = ".classes";
   private static final String EXTRACTED_SUFFIX = ".zip";
   private static final String KEY_DEX_NUMBER = "dex.number";
   private static final String PREFS_FILE = "multidex.version";
   private static final String SECONDARY_FOLDER_NAME = "code_cache" + File.separator + "secondary-dexes";

   /**
    * Keeps the first three dot-separated segments, e.g. "a.b.c.d" becomes "a.b.c". A package with
    * fewer than three segments throws ArrayIndexOutOfBoundsException.
    */
   private static String getBasePackageName(@NonNull Context context) {
      String packageName = context.getPackageName();
      String[] split = packageName.split("\\.");
      String basePackageName = "";
      for (int i = 0; i < 3; i++) {
         basePackageName += split[i] + ".";
      }
      basePackageName = basePackageName.substring(0, basePackageName.length() - 1);
      return basePackageName;
   }

   /**
    * Recursively gets a file list of instant run dex slice files (paths).
    *
    * @param file      The base directory to search from.
    * @param arrayList The list to add the found paths to.
    * @return A List of full path names of the matching dex files
    */
   private static List<String> getInstantRunDexFiles(File file, List<String> arrayList) {
      // listFiles returns null for a missing directory. The resulting NullPointerException is
      // caught by getSourcePaths.
      for (File sourceFile : file.listFiles()) {
         if (sourceFile.isDirectory()) {
            arrayList.addAll(getInstantRunDexFiles(sourceFile, new ArrayList<String>()));
         } else {
            // The whole name must match: "slice-slice_", a digit, at least one more character,
            // then ".dex".
            if (sourceFile.getName().matches("slice-slice_\\d.+\\.dex")) {
               arrayList.add(sourceFile.getAbsolutePath());
            }
         }
      }
      return arrayList;
   }

   /**
    * Get the shared preferences instance for multidex.
    *
    * @param context you app context
    * @return SharedPreferences instance
    */
   private static SharedPreferences getMultiDexPreferences(Context context) {
      // From API 11, MODE_MULTI_PROCESS makes values written by another process visible here.
      return context.getSharedPreferences(PREFS_FILE, Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
   }

   /**
    * Get the list of dex files to load.
    */
   public static List<String> getSourcePaths(Context context) throws PackageManager.NameNotFoundException, IOException {
      ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
      File sourceApk = new File(applicationInfo.sourceDir);
      File dexDir = new File(applicationInfo.dataDir, SECONDARY_FOLDER_NAME);

      List<String> sourcePaths = new ArrayList<>();
      // The base APK is always the first path.
      sourcePaths.add(applicationInfo.sourceDir); //add the default apk path

      //the prefix of extracted file, ie: test.classes
      String extractedFilePrefix = sourceApk.getName() + EXTRACTED_NAME_EXT;

      // Instant run dex slices below the app's files directory
      try {
         String instantRunDexDir = applicationInfo.dataDir + File.separator + "files";
         sourcePaths.addAll(getInstantRunDexFiles(new File(instantRunDexDir), new ArrayList<String>()));
      } catch (Exception e) {
      }

      //the number of dex files recorded by multidex
      int totalDexNumber = getMultiDexPreferences(context).getInt(KEY_DEX_NUMBER, 1);

      //add the secondary dex files paths
      for (int secondaryNumber = 2; secondaryNumber <= totalDexNumber; secondaryNumber++) {
         //for each dex file, ie: test.classes2.zip, test.classes3.zip...
         String fileName = extractedFilePrefix + secondaryNumber + EXTRACTED_SUFFIX;
         File extractedFile = new File(dexDir, fileName);
         // Any missing numbered file aborts the whole list with an IOException.
         if (extractedFile.isFile()) {
            sourcePaths.add(extractedFile.getAbsolutePath());
         } else {
            throw new IOException("Missing extracted secondary dex file '" + extractedFile.getPath() + "'");
         }
      }

      return sourcePaths;
   }

   /**
    * Loads classes belonging to this Android package that's annotated with a specific annotation.
    *
    * @param annotationClass we want to filter on
    * @param context         app context
    * @return List of all annotated classes
    */
   public static <A extends Annotation> List<Class<?>> loadClassesWithAnnotation(@NonNull Class<A> annotationClass,
                                                                                 @NonNull Context context) {
      List<Class<?>> foundClasses = new ArrayList<>();
      List<String> sourcePaths = new ArrayList<>();
      try {
         // On any failure sourcePaths stays empty and no classes are found.
         sourcePaths = getSourcePaths(context);
      } catch (Exception e) {
         e.printStackTrace();
      }
      ClassLoader classLoader = context.getClassLoader();
      for (String path : sourcePaths) {
         DexFile dexFile;
         try {
            if (path.endsWith(EXTRACTED_SUFFIX)) {
               // Extracted zips need loadDex with an output path for the optimised file. The APK
               // and slices are opened directly.
               dexFile = DexFile.loadDex(path, path + ".tmp", 0);
            } else {
               dexFile = new DexFile(path);
            }
         } catch (Exception e) {
            // Paths that cannot be opened are skipped.
            continue;
         }
         Enumeration<String> entries = dexFile.entries();
         while (entries.hasMoreElements()) {
            String entry = entries.nextElement();
            // Only entries whose lowercased name starts with the full package name are loaded.
            if (entry.toLowerCase(Locale.getDefault()).startsWith(context.getPackageName())) {
               Class<?> entryClass = null;
               try {
                  // Classes that fail to load are logged and skipped.
                  entryClass = classLoader.loadClass(entry);
                  if (entryClass.getAnnotation(annotationClass) != null) {
                     foundClasses.add(entryClass);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }
         try {
            dexFile.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      return foundClasses;
   }

   /**
    * Loads all classes that are a sub type to {@param superClass}.
    *
    * @param superClass we want to find sub types to
    * @return List of all sub types to the superclass
    */
   public static <T extends Class<?>> List<T> loadSubTypes(@NonNull T superClass, @NonNull Context context) {
      List<T> foundClasses = new ArrayList<>();
      List<String> sourcePaths = new ArrayList<>();
      try {
         sourcePaths = getSourcePaths(context);
      } catch (Exception e) {
         e.printStackTrace();
      }
      ClassLoader classLoader = context.getClassLoader();
      // Filters on the first three package segments, which is broader than the full package name.
      String packageName = getBasePackageName(context);

      for (String path : sourcePaths) {
         DexFile dexFile;
         try {
            if (path.endsWith(EXTRACTED_SUFFIX)) {
               dexFile = DexFile.loadDex(path, path + ".tmp", 0);
            } else {
               dexFile = new DexFile(path);
            }
         } catch (Exception e) {
            continue;
         }
         Enumeration<String> entries = dexFile.entries();
         while (entries.hasMoreElements()) {
            String entry = entries.nextElement();
            if (entry.toLowerCase(Locale.getDefault()).startsWith(packageName)) {
               Class<?> entryClass;
               try {
                  entryClass = classLoader.loadClass(entry);
                  // The supertype itself is excluded.
                  if (superClass.isAssignableFrom(entryClass) && !superClass.equals(entryClass)) {
                     //noinspection unchecked
                     foundClasses.add((T) entryClass);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }
         try {
            dexFile.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      return foundClasses;
   }
}
