import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class StreamIo
{
    // Stream handling tools
    
	public static int[] values = new int[8];
	
    public static void drain(InputStream in)
    {
        // Skip any data that might be left in InputStream
        
        try
        {
            int len = in.available();
            while (len > 0)
            {
                in.read();
                len = in.available();
            }
        }
        catch (Exception ex) { }
    }
            
    public static void flushQuietly(OutputStream out)
    {
        try { out.flush(); } catch (IOException ex) { }
    }

    public static int readByte(InputStream in)
    {
        // 0 = escape marker: the next byte holds value + 128
        // for values 0..31; any other byte is stored as is
        // The end of the stream or a read error (the core is gone) throws UncheckedIOException
        
        int b = -1;
        int c = -1;
        try
        {
            b = in.read();
            if (b < 0) { throw new EOFException(); }
            // Decode escaped byte
            if (b == 0)
            {
                c = in.read();
                if (c < 0) { throw new EOFException(); }
                if (c >= 128) { b = (c & 127); }
                else
                {
                    b = -1;
                }
            }
        }
        catch (IOException ex) { throw new UncheckedIOException(ex); }
        return(b);
    }

    public static int readInt(InputStream in)
    {
        for (int i = 0; i < 4; i++)
        {
            values[i] = readByte(in);
            if (values[i] < 0) { i--; }
        }
        return (values[0] | values[1] << 8 | values[2] << 16 | values[3] << 24);
    }

    public static void writeByte(OutputStream out,int b)
    {
        // Values 0..31 are written as escape marker 0 followed by value + 128
        
        try
        {
            if (b <= 31)
            {
                out.write(0);
                out.write(128 + b);
            }
            else { out.write(b); }
        }
        catch (IOException ex) { }
    }

    // Writes a 32-bit word, low byte first
    public static void writeInt(OutputStream out,int n)
    {
        int b;
        for (int i = 0; i < 4; i++)
        {
            b = n & 0xFF;
            writeByte(out,b);
            n >>= 8;
        }
        try { out.flush(); }
        catch (IOException ex) { }
    }

    // Writes the length followed by the characters
    public static void writeString(OutputStream out,String s)
    {
        int l = s.length();
        writeInt(out,l);
        for (int i = 0; i < l; i++)
        {
            writeByte(out,s.charAt(i));
        }
        try { out.flush(); }
        catch (IOException ex) { }
    }

    public static String readString(InputStream in)
    {
        int i,l;
        String s = "";
        l = readInt(in);
        if (l > 0)
        {
            for (i = 0; i < l; i++)
            {
                s += (char)StreamIo.readByte(in); 
            }
        }
        return(s);
    }
    
}
