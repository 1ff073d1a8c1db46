/*
 * Holds the data for one feedback submission. FeedbackConfig carries server and product settings
 * between activities as a Parcelable. FeedbackParam collects device details plus the user's text
 * and email. AttachmentFile holds one file's bytes with its name, size, MIME type and MD5 hex
 * digest. FeedbackParam builds its attachments by calling readFileAsAttachment for each configured
 * path, and that method first uses isInvalidFilepath, the same check EditFeedbackActivity applies
 * before it accepts a picked image.
 */
package com.torletro.yousnap.feedback;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.torletro.yousnap.network.NetworkManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

class FeedbackData {
    private static final String testServerUri = "https://stage2.example/prog/support/app/feedback.jsp";
    private static final String productionServerUri = "https://feedback.example/prog/support/app/feedback.jsp";

    /**
     * Both branches go through NetworkManager.toLocalServer. The choice depends on isTestServer
     * when a FeedbackConfig is built, and a config read from a Parcel keeps the URL it was written
     * with.
     */
    private static String getServerUrl() {
        if (NetworkManager.isTestServer()) {
            return NetworkManager.toLocalServer(testServerUri);
        } else {
            return NetworkManager.toLocalServer(productionServerUri);
        }
    }

    static class FeedbackConfig implements Parcelable{

        public String apiUri;
        public String product;
        public String version;
        public String sr;
        public String appVersion;

        public ArrayList<String> attachmentPath;

        /**
         * attachmentPath stays null here, so FeedbackParam builds no attachment list until a
         * caller sets it.
         */
        FeedbackConfig() {
            apiUri = getServerUrl();
            product = "U Scanner";
            version = "1.0";
            sr = "YSP180517-02";
            appVersion = "2.3.3";
        }


        public static final Creator<FeedbackConfig> CREATOR = new Creator<FeedbackConfig>() {
            @Override
            public FeedbackConfig createFromParcel(Parcel in) {
                return new FeedbackConfig(in);
            }

            @Override
            public FeedbackConfig[] newArray(int size) {
                return new FeedbackConfig[size];
            }
        };

        /**
         * Fields must be read in the same order writeToParcel writes them. A list written as null
         * comes back as null from createStringArrayList.
         */
        protected FeedbackConfig(Parcel in) {
            apiUri = in.readString();
            product = in.readString();
            version = in.readString();
            sr = in.readString();
            appVersion = in.readString();
            attachmentPath = in.createStringArrayList();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(apiUri);
            dest.writeString(product);
            dest.writeString(version);
            dest.writeString(sr);
            dest.writeString(appVersion);
            dest.writeStringList(attachmentPath);
        }
    }

    /**
     * One file prepared for upload: its name, byte length, MIME type, MD5 hex digest, full
     * contents and source path.
     */
    static class AttachmentFile {
        public final String name;
        public final long length;
        public final String mimeType;
        private final String md5;
        public final byte[] fileBean;
        private final String path;

        public AttachmentFile(String name, long length, String mimeType, String md5, byte[] fileBean, String path) {
            this.name = name;
            this.length = length;
            this.mimeType = mimeType;
            this.md5 = md5;
            this.fileBean = fileBean;
            this.path = path;
        }
    }

    @SuppressWarnings("WeakerAccess")
    static class FeedbackParam {

        public String versionType;
        public String timeZone;
        public String platform;
        public String osVersion;
        public String language;
        public String model;
        public String vendor;
        public String resolution;
        public String email;
        public String question;
        public FeedbackData.FeedbackConfig config;

        public ArrayList<AttachmentFile> attachment;

        /**
         * A null config returns at once and leaves every field null. Otherwise the device fields
         * come from the platform, and resolution joins the given size, for example 1080 and 1920
         * give "1080x1920".
         */
        public FeedbackParam(FeedbackData.FeedbackConfig config, String question, String email, int width, int height) {

            if (config == null)
                return;

            this.config = config;

            versionType = "Deluxe";
            timeZone = TimeZone.getDefault().getID();
            platform = "Android";
            osVersion = Build.VERSION.RELEASE;
            language = Locale.getDefault().toString();
            model = Build.MODEL;
            vendor = Build.MANUFACTURER;
            resolution = width + "x" + height;
            this.email = email;
            this.question = question;

            // The list gets one entry per configured path in the same order. An entry is null
            // where the file was missing or could not be read.
            if (this.config.attachmentPath != null) {
                attachment = new ArrayList<>();
                for (String path : this.config.attachmentPath) {
                    AttachmentFile file = readFileAsAttachment(path);
                    attachment.add(file);
                }
            }
        }
    }

    /**
     * Returns null for a missing path or on a read or digest failure. Otherwise it reads the whole
     * file into memory, hashes it with MD5 and looks up a MIME type from the file extension.
     */
    static AttachmentFile readFileAsAttachment(String path) {

        if (isInvalidFilepath(path))
            return null;

        File attachedFile = new File(path);
        int size = (int) attachedFile.length();
        byte[] bytes = new byte[size];
        try {
            FileInputStream fis = new FileInputStream(attachedFile);

            int read = 0;
            int numRead = 0;
            // A single read may return fewer bytes than asked, so the loop continues until the
            // buffer is full or the stream ends with -1.
            while (read < bytes.length && (numRead = fis.read(bytes, read, bytes.length - read)) >= 0) {
                read = read + numRead;
            }
            fis.close();

            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            md5Digest.update(bytes, 0, bytes.length);
            byte[] resultByte = md5Digest.digest();

            StringBuilder hexValue = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits. For example 0x0a is 10, below 16,
            // so "0" is added and then "a", giving "0a"; -1 masked with 0xff is 255, giving "ff".
            for (int aResultByte : resultByte) {
                int val = aResultByte & 0xff;
                if (val < 16) {
                    hexValue.append("0");
                }
                hexValue.append(Integer.toString(val, 16));
            }

            // A path such as "/cache/a.png" gives extension "png" and type "image/png". An unknown
            // extension gives an empty string rather than null.
            String extension = MimeTypeMap.getFileExtensionFromUrl(path);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            if (mime == null)
                mime = "";

            return new AttachmentFile(attachedFile.getName(), attachedFile.length(), mime, hexValue.toString(), bytes, path);
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * True for a null path or one that names no existing file or directory.
     */
    static boolean isInvalidFilepath(String path) {
        return (path == null || !new File(path).exists());
    }

}
