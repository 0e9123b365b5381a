package nortabex.lifecap.service.bitrate;

import nortabex.lifecap.Lifecap;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FragmentFile
{
    private long capacity ;
    private long position = 0;
    private String path;
    private RandomAccessFile randomAccessFile;
    private FileChannel channel;
    private Long length;
    public FragmentFile()
    {
        path = Lifecap.getCacheFilePath();
        if (path == null)
        {

            throw sneakyThrow(new Exception());
        }
        capacity =Lifecap.getPreferences().getCacheSize();
        position = Lifecap.getPreferences().getCachePosition();
    }


    public synchronized RandomAccessFile getRandomAccessFile() {
        if (channel == null || !channel.isOpen())
        {
            try
            {
                randomAccessFile = new RandomAccessFile(path, "rwd");
                channel = randomAccessFile.getChannel();
                length = randomAccessFile.length();
            }
            catch (Exception e) {
                Lifecap.logError(e);
            }

        }
        return randomAccessFile;
    }

    private synchronized FileChannel openChannel()
    {

        if (channel == null || !channel.isOpen())
        {
            try {
                randomAccessFile = new RandomAccessFile(path, "rwd");
                channel = randomAccessFile.getChannel();
                length = randomAccessFile.length();
            }
            catch (Exception e)
            {
                Lifecap.logError(e);
            }
        }
        return channel;
    }
    public synchronized void close()
    {
        if (randomAccessFile != null && channel != null)
        {
            try {
                channel.close();
                randomAccessFile.close();
            }
            catch (Exception e)
            {
                Lifecap.logError(e);
            }

        }
    }
    public synchronized long getLength()
    {
        if (length != null)
        {
            return length;
        }
        try
        {
            length = getRandomAccessFile().length();
        }
        catch (Exception e)
        {
            Lifecap.logError(e);
            length = 0l;
        }
        return  length;
    }
    public synchronized void deleteFile()
    {
        close();
        new File(path).delete();
        position = 0;
        Lifecap.getPreferences().setCachePosition(0l);
    }
    public synchronized boolean write(ByteBuffer buffer)
    {
        try
        {
            FileChannel fileChannel = openChannel();
            if (capacity >= position + buffer.position())
            {
                ByteBuffer temp = buffer.asReadOnlyBuffer();
                temp.position(0);
                temp.limit(buffer.position());
                int written = fileChannel.write(temp, position);
                if (length < capacity)
                {
                    length += written;
                }
                position += written;
                fileChannel.force(true);
            }
            else
            {
                // the file is a ring buffer: write up to the end, then continue from the start
                int limit = (int)(capacity - position);
                ByteBuffer temp = buffer.asReadOnlyBuffer();
                temp.position(0);
                temp.limit(limit);
                fileChannel.write(temp, position);
                temp.position(limit);
                temp.limit(buffer.position());
                fileChannel.write(temp, 0);
                fileChannel.force(true);

                position =  buffer.position() - limit;
                length = capacity;
            }
            return true;
        }
        catch (Exception e)
        {
            Lifecap.logError(e);
            buffer.clear();
        }
        return false;
    }

    public synchronized long getPosition() {
        return position;
    }

    public synchronized boolean isWrapped() {

        return position != length;
    }

    public synchronized void setAlignment(int bufferSize) {
        capacity = Lifecap.getPreferences().getCacheSize();
        capacity = capacity - capacity % bufferSize;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
