/*
 * Represents a memo from a caregiver, either a text message or a recorded file found by its local
 * path, together with a server timestamp. The timestamp is parsed as UTC from its first 19
 * characters, both for display by getTimeStamp and for ordering by compareTo. toJSON reads the
 * recorded file and returns its Base64 text, also keeping a copy in encodedData.
 */
package quatetix.blocmobile.Models;

import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Memo implements Comparable<Memo>
{
    public String CaregiverName;
    public String Message;
    public String URL;

    /**
     * Expected to begin with yyyy-MM-ddTHH:mm:ss; anything after the 19th character, such as
     * fractional seconds or a zone suffix, is ignored when parsing.
     */
    private String Timestamp;

    private String encodedData;

    public String ID;
    public long recordedLength;

    /**
     * Text memo: no file path or recorded length is set.
     */
    public Memo(String msg,
                String timestamp,
                String caregiverName,
                String ID)

    {
        Message = msg;
        Timestamp = timestamp;
        CaregiverName = caregiverName;
        this.ID = ID;
    }

    /**
     * Recorded memo: the path goes into URL, which encodeBase64 opens as a local file.
     */
    public Memo(String ID, String caregiverName, String timestamp, String filePath, long recordedLength)
    {
        this.ID = ID;
        Timestamp = timestamp;
        URL = filePath;
        this.recordedLength = recordedLength;
        CaregiverName = caregiverName;
    }

    /**
     * Parses the UTC time and formats it in the device's zone as month/day/two-digit year, three
     * spaces, then 12-hour time with AM/PM; any failure, including a timestamp shorter than 19
     * characters, returns an empty string.
     */
    public String getTimeStamp(){
        String timeStamp = "";
        try {
            String timestamp = Timestamp.substring(0, 19);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = sdf.parse(timestamp);

            SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yy   hh:mm a");

            timeStamp = sdf2.format(date);
        }
        catch (Exception e){

        }

        return timeStamp;
    }

    /**
     * Same parsing as getTimeStamp, but returns null instead of an empty string when parsing
     * fails.
     */
    private Date getDate(){
        Date date = null;
        try {
            String timestamp = Timestamp.substring(0, 19);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = sdf.parse(timestamp);
        }
        catch (Exception e){

        }
        return date;
    }

    /**
     * Returns the file at URL as Base64 text; on a read failure an empty string.
     */
    public String toJSON()
    {
        return encodeBase64();
    }

    private String encodeBase64()
    {
        String encodedData = "";
        try
        {
            File myFile = new File(URL);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            InputStream inputStream = new FileInputStream(myFile);

            // Copies the file in 2048-byte chunks until read returns -1 at end of file.
            byte[] buffer = new byte[2048];
            int readBytes;
            while ((readBytes = inputStream.read(buffer)) > 0)
            {
                bos.write(buffer, 0, readBytes);
            }
            inputStream.close();

            byte[] byteArray = bos.toByteArray();

            // The DEFAULT flag breaks the Base64 output into lines of 76 characters.
            encodedData = Base64.encodeToString(byteArray, Base64.DEFAULT);
            this.encodedData = encodedData;

        }
        catch (Exception e)
        {
            encodedData = "";
            Log.e("Error:", e.getMessage());
            return encodedData;
        }
        return encodedData;
    }

    /**
     * Orders by parsed time ascending, so sorting puts the oldest memo first.
     */
    @Override
    public int compareTo(@NonNull Memo o) {
        return this.getDate().compareTo(o.getDate());
    }
}
