/*
 * Static helpers for attachments: formatting a byte count as a short string with a B, KB or MB
 * unit, reading a whole file as UTF-8 text, measuring files on disk, testing totals against a 2 MB
 * ceiling, and collecting the content Uris carried by a result Intent. The methods stand alone,
 * except that isFilePathsSizeExceeded sums getFileSize over its paths. Every call to
 * formatFileSize shares one sizeFormatter.
 */
package com.belrazo.binder.ui.util;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.util.IOUtilsCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.util4.TextValidator;

import app.files.FileInfo;

public class FileSizeUtils {
    /**
     * Units are indexed by the power of 1024, and sizes past MB stay in MB.
     */
    private final static String[] sizeUnits = new String[] { "B", "KB", "MB" };
    /**
     * Created on the first formatFileSize call and reused after that.
     */
    private static DecimalFormat sizeFormatter;

    public static String formatFileSize(long fileSize) {
        if (fileSize <= 0)
            return "0";

        // The integer part of log base 1024 picks the unit. For 1536 the ratio is about 1.06, so
        // digit is 1 and 1536 / 1024 = 1.5 prints "1.5KB". For 3221225472 the ratio is 3, which is
        // clamped to 2 and prints "3072MB".
        int digit = (int) (Math.log10(fileSize) / Math.log10(1024));
        if (digit >= sizeUnits.length)
            digit = sizeUnits.length - 1;

        if (sizeFormatter == null) {
            // The pattern gives at most one fractional digit and at least one integer digit.
            sizeFormatter = new DecimalFormat("###0.#");
        }

        return String.format("%s%s", sizeFormatter.format(fileSize
                / Math.pow(1024, digit)), sizeUnits[digit]);
    }

    public static String readFileAsString(String filePath) {
        String text = "";
        FileInputStream fis = null;
        byte[] buffer = null;

        try {
            fis = new FileInputStream(filePath);
            // Find out how long the file is and allocate space
            // in a byte array for it
            int len = fis.available();
            // The buffer is sized from available() at the moment the stream is opened.
            buffer = new byte[len]; 
            fis.read(buffer); // read file into bytes[]
            text = TextValidator.decodeString(buffer, 0, len, "UTF-8"); // convert byte[] into a String
            fis.close(); // be tidy, close the file
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // closeQuietly runs even when reading throws, so the stream is released on failure
            // too. On any exception the text keeps its initial value and only the stack trace is
            // printed.
            IOUtilsCompat.closeQuietly(fis);
        }
        return text;
    }

    public static boolean isValidAttachment(FileInfo fileInfo){
        return (fileInfo != null && fileInfo.isValid());
    }

    /**
     * Checks whether the total size of the files exceeds 2 MB.
     */
    public static boolean isAttachmentSizeExceeded(List<FileInfo> fileInfos) {
        long fileSize = 0;
        for(FileInfo fi: fileInfos){
            fileSize += fi.getSize();
        }
        // 2097152 is 2 × 1024 × 1024, so a total exactly equal to it does not count as exceeded.
        if (fileSize > 2097152L) {
            return true;
        }

        return false;
    }

    public static boolean isSizesExceeded(long[] sizes) {
        long fileSize = 0;
        for (long size : sizes) {
            fileSize += size;
        }
        // Same ceiling applied to raw sizes; an empty array sums to 0 and returns false.
        if (fileSize > 2097152L) {
            return true;
        }

        return false;
    }

    /**
     * 检查文件大小
     */
    public static boolean isFilePathsSizeExceeded(List<String> filePaths) {
        //最大只能传2M以下的文件
        long fileSize = 0;
        for (String filePath : filePaths) {
            // Missing files add 0 to the total, so only existing files count.
            fileSize += getFileSize(filePath);
        }
        if (fileSize > 2097152) {
            return true;
        }
        return false;
    }

    /**
     * 获取文件大小
     *
     * @param filePath 文件路径
     * @return 文件大小（B）
     */
    public static int getFileSize(String filePath) {
        // 如果文件不存在，直接返回0。
        File cacheFile = new File(filePath);
        if (!cacheFile.exists()) {
            return 0;
        }

        FileInputStream fis = null;
        int length = 0;
        try {
            fis = new FileInputStream(cacheFile);
            length = fis.available();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
            // If opening the file or calling available() fails, this falls back to File.length(),
            // capped at Integer.MAX_VALUE because the result is an int.
            length = (int) Math.min(cacheFile.length(), Integer.MAX_VALUE);
        } finally {
            IOUtilsCompat.closeQuietly(fis);
        }

        return length;
    }

    /**
     * 根据Intent 获取所有的Uri
     */
    public static List<Uri> getUrisFromIntent(Intent data) {
        List<Uri> uris = new ArrayList<>();

        if (data != null) { // checking null
            // if data contains the data, data.getData() will give the Uri
            Uri uri = data.getData();
            // also iterate ClipData
            ClipData clipData = data.getClipData();
            // The getData() Uri is added first, so it leads the list.
            if (uri != null) {
                uris.add(uri);
            }
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    // Clip items without a Uri, or with the same Uri as getData(), are skipped, so
                    // a Uri sent in both places appears once; repeated clip items are not merged
                    // with each other.
                    if (item.getUri() != null && !item.getUri().equals(uri)) {
                        uris.add(item.getUri());
                    }
                }
            }
        }

        return uris;
    }
}
