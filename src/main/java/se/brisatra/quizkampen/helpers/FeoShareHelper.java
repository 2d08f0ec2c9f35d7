package se.brisatra.quizkampen.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds share intents for sharing text and images.
 */
public class FeoShareHelper {

    /**
     * Queries all intents that handle sharing images.
     * Only returns Facebook (except camera activities), Instagram and Twitter
     *
     * @param context    any context
     * @param pathToFile path to the image file to share
     * @param sharetext  the text to share along with the image
     * @return a list of intents
     */
    public static List<LabeledIntent> getImageIntents(Context context, final CharSequence pathToFile, final CharSequence sharetext) {

        PackageManager packageManager = context.getPackageManager();

        final List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");

        final List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, 0);
        final String fileProviderAuthority = context.getPackageName() + ".bragimageprovider";

        for (int i = 0; i < resInfo.size(); i++) {
            // Extract the info
            final ResolveInfo ri = resInfo.get(i);
            final String packageName = ri.activityInfo.packageName;
            final String activityName = ri.activityInfo.name.toLowerCase();

            if ((packageName.contains("facebook") && !activityName.contains("camera")) ||
                    packageName.contains("instagram") ||
                    packageName.contains("twitter")) {

                final Intent newIntent = new Intent();
                newIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                newIntent.setAction(Intent.ACTION_SEND);

                newIntent.putExtra(Intent.EXTRA_TEXT, sharetext);

                newIntent.setType("image/*");

                Uri fileUri = FileProvider.getUriForFile(context, fileProviderAuthority, new File(pathToFile.toString()));
                newIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

                intentList.add(new LabeledIntent(newIntent, packageName, ri.loadLabel(packageManager), ri.icon));
            }
        }

        return intentList;
    }

    /**
     * Returns a list of labeled intents for text messaging and social apps,
     * plus Instagram with a bundled image
     *
     * @param context
     * @param subject      the email subject
     * @param body         the email body(the text)
     * @param tweetBody    the text for Twitter
     * @param facebookBody the text for Facebook, may be null
     * @param mmsBody      the text for MMS, Kakao and Line
     * @param instaBody    the text for Instagram
     * @param packages     the package names to exclude from list ARE CASE SENSITIVE note*
     * @return a list of intents
     */
    public static List<LabeledIntent> getLabeledIntents(final Context context, String subject, String body, String tweetBody, final String facebookBody, final String mmsBody, final String instaBody, final String... packages) {

        final PackageManager packageManager = context.getPackageManager();
        final String wechatPackage = "com.tencent.mm";

        // Get text email intents
        final Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.setType("message/rfc822");

        // Text Message Intent
        final Intent mIntent = new Intent(Intent.ACTION_SEND);
        mIntent.setType("text/plain");

        // Getting text email and message intents
        final List<ResolveInfo> resInfo = packageManager.queryIntentActivities(mIntent, 0);

        // Building Intent Stacks
        final List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();

        for (int i = 0; i < resInfo.size(); i++) {
            // Extract the info
            final ResolveInfo ri = resInfo.get(i);
            final String packageName = ri.activityInfo.packageName;

            boolean excludePackage = false;
            for (String pkg : packages) {
                if (packageName.contains(pkg)) {
                    excludePackage = true;
                    break;
                }
            }

            if (!excludePackage) {
                if (packageName.contains("android.email")) {
                    // Only Email intents builds email intent
                    emailIntent.setPackage(packageName);
                    intentList.add(new LabeledIntent(emailIntent, packageName, ri.loadLabel(packageManager), ri.icon));

                } else if (packageName.contains("instagram") |
                           packageName.contains("vkontakte") |
                           packageName.contains("kakao") |
                           packageName.contains("jp.naver.line") |
                           packageName.contains("twitter") |
                           packageName.contains("whatsapp") |
                           packageName.contains("kik") |
                           packageName.contains("facebook") |
                           packageName.contains("vk") |
                           packageName.contains("mms") |
                           packageName.contains("android.gm") |
                           packageName.toLowerCase(Locale.ENGLISH).contains(wechatPackage)) {

                    final Intent newIntent = new Intent();
                    newIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                    newIntent.setAction(Intent.ACTION_SEND);
                    newIntent.setType("text/plain");

                    if (packageName.contains("twitter")) {
                        newIntent.putExtra(Intent.EXTRA_TEXT, tweetBody);
                    } else if (packageName.contains("facebook")) {

                        if (facebookBody != null) {
                            newIntent.putExtra(Intent.EXTRA_TEXT, facebookBody);
                        }

                    } else if (packageName.contains("mms") || packageName.contains("kakao")
                            || packageName.contains("jp.naver.line")) {
                        newIntent.putExtra(Intent.EXTRA_TEXT, mmsBody);
                    } else if (packageName.contains("android.gm")) {
                        newIntent.putExtra(Intent.EXTRA_TEXT, body);
                        newIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        newIntent.setType("message/rfc822");
                    } else {
                        // Other apps get the plain body
                        newIntent.putExtra(Intent.EXTRA_TEXT, body);
                    }

                    intentList.add(new LabeledIntent(newIntent, packageName, ri.loadLabel(packageManager), ri.icon));
                }
            }
        }

        // get all apps which can handle images
        final Intent iIntent = new Intent(Intent.ACTION_SEND);
        iIntent.setType("image/*");
        final List<ResolveInfo> iRes = packageManager.queryIntentActivities(iIntent, 0);

        for (int i = 0; i < iRes.size(); i++) {
            final ResolveInfo info = iRes.get(i);
            final String packageName = info.activityInfo.packageName;

            // only add Instagram
            if (packageName.contains("instagram")) {

                final Intent newIntent = new Intent();

                newIntent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                newIntent.setAction(Intent.ACTION_SEND);

                newIntent.putExtra(Intent.EXTRA_TEXT, instaBody);

                String fileUri = getPathToShareImage(context);
                newIntent.setType("image/*");
                try {
                    fileUri = MediaStore.Images.Media.insertImage(context.getContentResolver(), fileUri, "QK", "QK");
                    if (fileUri != null) {
                        newIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(fileUri));
                        intentList.add(new LabeledIntent(newIntent, packageName, info.loadLabel(packageManager), info.icon));
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

            }
        }

        return intentList;
    }

    /**
     * Copies the bundled instagram.jpg asset to the cache dir if needed and returns its path.
     **/
    private static String getPathToShareImage(Context context) {
        File file = new File(context.getCacheDir() + "/instagram.jpg");
        if (!file.exists()) {

            try {

                AssetManager assetsManager = context.getAssets();
                InputStream isi = assetsManager.open("instagram.jpg");

                int size = isi.available();
                byte[] buffer = new byte[size];
                isi.read(buffer);
                isi.close();
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(buffer);
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return file.getAbsolutePath();

    }

    /**
     * Quick check to see if the device has apps that can share a photo to a social network.
     */
    public static boolean hasImageShareApp(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent i = new Intent(Intent.ACTION_SEND);
        boolean hasImageApp = false;

        int counter = 0;
        i.setType("image/*");
        final List<ResolveInfo> infos = packageManager.queryIntentActivities(i, 0);
        for (int p = 0; p < infos.size(); p++) {
            String packageName = infos.get(p).activityInfo.packageName;
            if (packageName.contains("facebook") ||
                    packageName.contains("vkontakte") ||
                    packageName.contains("instagram") ||
                    packageName.contains("twitter")) {
                counter++;
            }

        }
        if (counter > 0) hasImageApp = true;
        return hasImageApp;
    }

}
