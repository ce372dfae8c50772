/*
 * Appends text lines, each ended by a carriage return and line feed, to a file that the
 * constructor creates if absent; each call opens, seeks to the current end, writes and closes it
 * again.
 */
package app.net;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileLogger {
    public File file = null;
    public FileLogger(String path) {
        file = new File(path);
        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void appendLine(String value) {
        try {
            value = value + "\r\n";
            // Mode "rwd" makes each write of file content reach the storage device before write
            // returns; seeking to the current length turns the write into an append.
            RandomAccessFile accessFile = new RandomAccessFile(file,"rwd");
            accessFile.seek(file.length());
            accessFile.write(value.getBytes());
            accessFile.close();
        }catch (Exception e) {
            e.printStackTrace();
        }

    }
}
