/*
 * Keeps one in-memory catalogue of recorded videos. Each record pairs an .mp4 in a "TelteRia"
 * folder under the public Movies directory with an optional .dat file in the app's external files
 * directory. The .dat name itself encodes the recognition type, an unknown-speed flag, the speed
 * in hundredths and the video's timestamp, so no file contents are read. reload() must run before
 * anything that needs the directories: it resolves them, seeds sample files on first use, rebuilds
 * the records by matching each video to its .dat by timestamp, and deletes private files that no
 * record refers to. The set is ordered and deduplicated by file name, and callers receive sorted
 * copies.
 */
package com.telteria;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.TreeSet;

@SuppressLint("SimpleDateFormat")
public class VideoLibrary
{
    /**
     * Created on the first getInstance call.
     */
    private static VideoLibrary _instance = null;
    private String _moviesDir = null;
    private String _privateDir = null;
    /**
     * Ordered by nameComparator, so records with equal file names count as one element.
     */
    private TreeSet<VideoRecord> _recordings;
    private final String _filePrefix = "TSTVID_";

    /**
     * Looks for a data file whose first two characters are 0 or 1, followed by four digits, an
     * underscore, the video's timestamp and .dat. Returns the name only when exactly one file
     * matches; it returns "" when none or several match or when the folder cannot be listed.
     */
    private String findDatFile( String fileName , File inDirectory){
        String timeStamp = extractTimestamp(fileName);
        String r = "";

        FilenameFilter datFilter =  new FilenameFilter(){
            public boolean accept(File dir, String name){
                return name.matches("[0-1][0-1][0-9][0-9][0-9][0-9]_" + timeStamp + "\\.dat");
            }
        };
        String[] datFiles = inDirectory.list(datFilter);

        if (datFiles != null && datFiles.length == 1)
            r = datFiles[0];

        return r;
    }

    /**
     * Creates or overwrites fileName in targetDirectory with everything read from in, copying 100
     * KB at a time until read returns -1. Both streams are closed even if a write fails.
     */
    private void copyStreamToFile( InputStream in, String targetDirectory, String fileName ) throws IOException
    {
        File file = new File( targetDirectory, fileName );
        file.createNewFile();

        OutputStream out = new FileOutputStream( file );
        try
        {
            int read = 0;
            byte[] buf = new byte[1024 * 100];
            while ( ( read = in.read( buf ) ) > 0 )
            {
                out.write( buf, 0, read );
            }
        }
        finally
        {
            out.close();
            in.close();
        }
    }

    private void deleteFile( String fileName, boolean useMoviesDir )
    {
        String dirName = ( useMoviesDir ) ? getMoviesDir() : getPrivateDir();
        // An empty name (a record with no data file) would name the folder itself.
        if ( !fileName.isEmpty() )
            new File( dirName, fileName ).delete();
    }

    /**
     * Maps the one-character codes "0", "1" and "2" to auto, manual and none; any other text
     * throws a ParseException at offset 0.
     */
    private static RecognitionType parseRecognitionType( String code ) throws ParseException
    {
        RecognitionType r;

        if ( code.equals( "0" ) )
            r = RecognitionType.auto;
        else if ( code.equals( "1" ) )
            r = RecognitionType.manual;
        else if ( code.equals( "2" ) )
            r = RecognitionType.none;
        else
            throw new ParseException( "Invalid recognition type", 0 );

        return r;
    }

    /**
     * Inverse of parseRecognitionType; any type other than auto or manual becomes "2".
     */
    private static String recognitionTypeToCode( RecognitionType type )
    {
        String r = ( type == RecognitionType.auto ) ? "0" : ( type == RecognitionType.manual ) ? "1" : "2";
        return r;
    }

    /**
     * Gives 0, 1 or 2, which recognitionComparator uses as the sort key.
     */
    public static int recognitionTypeToInt( RecognitionType type )
    {
        return Integer.parseInt( recognitionTypeToCode( type ) );
    }

    public static VideoLibrary getInstance()
    {
        if ( _instance == null )
            _instance = new VideoLibrary();

        return _instance;
    }

    /**
     * Takes the 15 characters after the prefix, which in a video name are the yyyyMMdd_HHmmss
     * part.
     */
    private String extractTimestamp( String fileName )
    {
        int prefixLen = _filePrefix.length(), datetimestrLen = "yyyyMMdd_HHmmss".length();
        return fileName.substring( prefixLen, prefixLen + datetimestrLen );
    }

    /**
     * Data names carry the recognition code in character 0, the unknown flag in character 1 and
     * the speed in characters 2 to 5.
     */
    private RecognitionType parseRecognitionFromName( String fileName ) throws ParseException
    {
        return parseRecognitionType( fileName.substring( 0, 1 ) );
    }

    private boolean parseFlagFromName( String fileName )
    {
        return ( fileName.substring( 1, 2 ).equals( "1" ) );
    }

    private float parseSpeedFromName( String fileName )
    {
        // Example: "3834" in characters 2 to 5 gives 38.34.
        return Integer.parseInt( fileName.substring( 2, 6 ) ) / 100f;
    }

    private Date parseDateFromName( String fileName ) throws ParseException
    {
        String datestr = extractTimestamp( fileName );
        return new SimpleDateFormat( "yyyyMMdd_HHmmss" ).parse( datestr );
    }

    /**
     * Reads the speed display preference: the default "k" means metric, and any other value means
     * imperial.
     */
    public static boolean isMetricUnits()
    {
        String speedDisplayType = PreferenceManager.getDefaultSharedPreferences( AppHelper.appContext ).getString( "PREFKEY_SPEEDDISPLAYTYPE", "k" );
        return ( speedDisplayType.equals( "k" ) );
    }

    /**
     * Both paths end with a separator so callers can append a file name directly, as buildDatName
     * does. The Movies subfolder is created if it is missing.
     */
    private void resolveDirectories()
    {
        _privateDir = AppHelper.appContext.getExternalFilesDir( null ).getPath() + File.separator;

        File moviesDir = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_MOVIES ), "TelteRia" );
        if ( !moviesDir.exists() )
            moviesDir.mkdirs();
        _moviesDir = moviesDir.getPath() + File.separator;
    }

    /**
     * Accepts only names made of the prefix, a yyyyMMdd_HHmmss timestamp with loose digit ranges
     * per field, and .mp4. Returns null if the folder cannot be listed.
     */
    private String[] listVideoFiles()
    {
        FilenameFilter vidFilter =  new FilenameFilter(){
            public boolean accept(File dir, String name){
                return name.matches(_filePrefix + "20[1-2][0-9][0-1][0-9][0-3][0-9]_[0-2][0-9][0-5][0-9][0-5][0-9]\\.mp4");
            }
        };
        return new File( getMoviesDir() ).list( vidFilter );
    }

    /**
     * Deletes every file in the private folder whose name no record holds as its data name, so it
     * must run only after the records have been rebuilt.
     */
    private void deleteOrphanFiles()
    {
        String[] privateFiles = new File( getPrivateDir() ).list( new FilenameFilter()
        {
            public boolean accept( File dir, String name )
            {
                return true;
            }
        } );

        HashSet<String> recordDatNames = new HashSet<String>();
        for ( VideoRecord item : _recordings )
        {
            // Records without a data file are skipped, so their empty names never enter the set.
            if ( !item.getDatName().isEmpty() )
                recordDatNames.add( item.getDatName() );
        }
        if ( privateFiles != null )
        {
            for ( String item : privateFiles )
            {
                if ( !recordDatNames.contains( item ) )
                    deleteFile( item, false );
            }
        }
    }

    /**
     * Runs only until the preference flag is set. If either folder already holds files, the flag
     * is simply set; otherwise two data files and two videos are copied from the assets. An
     * IOException returns before the flag is saved, so the copy is tried again on the next reload.
     * On that retry, any files already copied count as existing files, so the flag is set.
     */
    private void copySamplesOnce()
    {
        boolean samplesCreated = PreferenceManager.getDefaultSharedPreferences( AppHelper.appContext ).getBoolean( "PREFKEY_SAMPLE_CREATED", false );

        if ( !samplesCreated )
        {
            boolean filesExist = false;

            File moviesDir = new File( getMoviesDir() );
            if ( moviesDir.list() != null && moviesDir.list().length > 0 )
                filesExist = true;
            File privateDir = new File( getPrivateDir() );
            if ( privateDir.list() != null && privateDir.list().length > 0 )
                filesExist = true;

            if ( filesExist )
            {
                // various files found, no need to copy samples
                SharedPreferences.Editor sharedPrefsEditor = PreferenceManager.getDefaultSharedPreferences( AppHelper.appContext ).edit();
                sharedPrefsEditor.putBoolean( "PREFKEY_SAMPLE_CREATED", true );
                // commit writes the flag synchronously before reload continues.
                sharedPrefsEditor.commit();
            }
            else
            {
                AssetManager assetManager = AppHelper.appContext.getAssets();

                try
                {
                    copyStreamToFile( assetManager.open( "samples/003834_20150726_154602.dat" ), getPrivateDir(), "003834_20150726_154602.dat" );
                    copyStreamToFile( assetManager.open( "samples/103768_20150726_154624.dat" ), getPrivateDir(), "103768_20150726_154624.dat" );
                    copyStreamToFile( assetManager.open( "samples/TSTVID_20150726_154602.mp4" ), getMoviesDir(), "TSTVID_20150726_154602.mp4" );
                    copyStreamToFile( assetManager.open( "samples/TSTVID_20150726_154624.mp4" ), getMoviesDir(), "TSTVID_20150726_154624.mp4" );
                }
                catch ( IOException e )
                {
                    return;
                }

                SharedPreferences.Editor sharedPrefsEditor = PreferenceManager.getDefaultSharedPreferences( AppHelper.appContext ).edit();
                sharedPrefsEditor.putBoolean( "PREFKEY_SAMPLE_CREATED", true );
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Returns null when the video's timestamp does not parse. With an empty data name it builds a
     * none record; otherwise it decodes the data name and returns null if any part of it fails to
     * parse.
     */
    public VideoRecord createRecord( String videoName, String datName )
    {
        VideoRecord r = null;
        Date date;

        try
        {
            date = parseDateFromName( videoName );
        }
        catch ( ParseException e )
        {
            return r;
        }

        if ( datName.isEmpty() )
        {
            r = new VideoRecord( videoName, date );
        }
        else
        {
            try
            {
                RecognitionType recognitionType = parseRecognitionFromName( datName );
                float speed = parseSpeedFromName( datName );
                boolean speedUnknown = parseFlagFromName( datName );

                r = new VideoRecord( recognitionType, videoName, datName, speed, date, speedUnknown );
            }
            catch ( Exception ex )
            {
                // invalid data
            }
        }

        return r;
    }

    /**
     * Creates an empty data file named by the recognition code, the flag, four-digit hundredths,
     * "_" and the timestamp. Example: auto with a known speed of 38.34 gives "0", "0" and
     * round(3833.9999) = 3834, so the name is "003834_<timestamp>.dat". Returns "" if the file
     * cannot be created.
     */
    public String buildDatName( RecognitionType recognition, Date date, float speed, boolean speedUnknown )
    {
        String datetimestr = new SimpleDateFormat( "yyyyMMdd_HHmmss" ).format( date );

        int speedHundredths = Math.round( speed * 100f );
        String r = recognitionTypeToCode( recognition ) + ( speedUnknown ? "1" : "0" ) + String.format( "%04d", speedHundredths ) + "_" + datetimestr + ".dat";
        try
        {
            new File( getPrivateDir() + r ).createNewFile();
        }
        catch ( IOException e )
        {
            r = "";
        }
        return r;
    }

    public enum RecognitionType
    {
        auto, manual, none
    }

    /**
     * Immutable description of one recording. Its parcel form is the code, timestamp, file name,
     * data name, speed and flag int, in that order.
     */
    public static class VideoRecord implements Parcelable
    {
        @SuppressLint("SimpleDateFormat")
        public VideoRecord( Parcel source )
        {
            // Reads fields in the same order as writeToParcel. An invalid code falls back to none,
            // and an invalid timestamp falls back to the current time.
            RecognitionType rt = RecognitionType.none;
            try
            {
                rt = parseRecognitionType( source.readString() );
            }
            catch ( ParseException e )
            {
            }

            SimpleDateFormat parser = new SimpleDateFormat( "yyyyMMdd_HHmmss" );
            Date date = new Date();
            try
            {
                date = parser.parse( source.readString() );
            }
            catch ( ParseException e )
            {
            }

            String fileName = source.readString();
            String datName = source.readString();
            float speed = source.readFloat();
            boolean speedUnknown = ( source.readInt() != 0 );

            this.recognitionType = rt;
            this.date = date;
            this.fileName = fileName;
            this.datName = datName;
            this.speed = speed;
            this.speedUnknown = speedUnknown;
        }

        private VideoRecord(
            RecognitionType recognitionType, String fileName, String datName, float speed, Date date, boolean speedUnknown )
        {
            this.recognitionType = recognitionType;
            this.fileName = fileName;
            this.date = date;
            // A none record keeps no data name, speed or flag, so reload's orphan pass deletes any
            // data file it came with.
            if ( this.recognitionType == RecognitionType.none )
            {
                this.datName = "";
                this.speed = 0;
                this.speedUnknown = false;
            }
            else
            {
                this.datName = datName;
                this.speed = speed;
                this.speedUnknown = speedUnknown;
            }
        }

        private VideoRecord( String fileName, Date date )
        {
            this.recognitionType = RecognitionType.none;
            this.fileName = fileName;
            this.datName = "";
            this.date = date;
            this.speed = 0;
            this.speedUnknown = false;
        }

        public RecognitionType getRecognitionType()
        {
            return this.recognitionType;
        }

        private final RecognitionType recognitionType;
        private final String datName;
        private final String fileName;
        private final Date date;
        private final float speed;
        private final boolean speedUnknown;

        /**
         * Shows blank text for none records. Otherwise it shows the speed, or the speedNA text
         * when the speed is 0 or unknown, and colours unknown speeds orange. The factors 3.6 and
         * 2.236936 convert metres per second to km/h and mph, so 38.34 shows "138 k/h" or "86
         * mph".
         */
        public void showSpeed( int color, TextView target, boolean metric )
        {
            if ( this.recognitionType == RecognitionType.none )
                target.setText( "" );
            else
            {
                if ( this.speed != 0 && !isSpeedUnknown() )
                {
                    String speedStr = Math.round( ( ( metric ) ? 3.6f : 2.236936f ) * this.speed ) + " ";
                    target.setText( speedStr + ( ( metric ) ? "k/h" : "mph" ) );
                }
                else
                    target.setText( R.string.speedNA );
                if ( isSpeedUnknown() )
                    target.setTextColor( AppHelper.appContext.getResources().getColor(
                        android.R.color.holo_orange_dark ) );
                else
                    target.setTextColor( color );
            }
        }

        public String getFileName()
        {
            return this.fileName;
        }

        public String getDatName()
        {
            return this.datName;
        }

        public Date getDate()
        {
            return this.date;
        }

        public int describeContents()
        {
            return 0;
        }

        public float getRawSpeed()
        {
            return this.speed;
        }

        /**
         * Unknown speeds count as 0 here, which speedComparator relies on; getRawSpeed returns the
         * stored value.
         */
        public float getSpeed()
        {
            return ( this.speedUnknown ) ? 0 : this.speed;
        }

        public boolean isSpeedUnknown()
        {
            return this.speedUnknown;
        }

        public String getRecognitionLabel()
        {
            String label;
            switch ( recognitionType )
            {
                case auto:
                {
                    label = AppHelper.appContext.getString( R.string.fvTypeAuto );
                    break;
                }
                case manual:
                {
                    label = AppHelper.appContext.getString( R.string.fvTypeManual );
                    break;
                }
                default:
                {
                    label = AppHelper.appContext.getString( R.string.fvTypeNone );
                    break;
                }
            }
            return label;
        }

        public String getDateLabel()
        {
            // Uses the default locale for day and month names.
            return new SimpleDateFormat( "EEE, d MMM yyyy HH:mm:ss" ).format( date );
        }

        public void writeToParcel( Parcel dest, int flags )
        {
            dest.writeString( recognitionTypeToCode( this.recognitionType ) );
            dest.writeString( new SimpleDateFormat( "yyyyMMdd_HHmmss" ).format( this.date ) );
            dest.writeString( this.fileName );
            dest.writeString( this.datName );
            dest.writeFloat( this.speed );
            dest.writeInt( ( this.speedUnknown ) ? 1 : 0 );
        }

        /**
         * Rebuilds records from parcels through the Parcel constructor.
         */
        public static final Parcelable.Creator<VideoRecord> CREATOR = new Parcelable.Creator<VideoRecord>()
        {
            @Override
            public VideoRecord createFromParcel( Parcel source )
            {
                return new VideoRecord( source );
            }

            @Override
            public VideoRecord[] newArray( int size )
            {
                return new VideoRecord[size];
            }
        };
    }

    public enum SortOrder
    {
        bySpeed, byDate, byRecognitionType
    };

    /**
     * Defines identity within _recordings: the set treats two records with the same file name as
     * equal.
     */
    private final Comparator<VideoRecord> nameComparator = new Comparator<VideoRecord>()
    {
        public int compare( VideoRecord one, VideoRecord other )
        {
            return one.fileName.compareTo( other.fileName );
        }
    };

    /**
     * Sorts newest first.
     */
    private final Comparator<VideoRecord> dateDescComparator = new Comparator<VideoRecord>()
    {
        public int compare( VideoRecord one, VideoRecord other )
        {
            return one.date.compareTo( other.date ) * -1;
        }
    };

    /**
     * Sorts fastest first by getSpeed, so records with unknown speed sort as 0, at the end.
     */
    private final Comparator<VideoRecord> speedComparator = new Comparator<VideoRecord>()
    {
        public int compare( VideoRecord one, VideoRecord other )
        {
            int r = 0;
            if ( one.getSpeed() == other.getSpeed() )
                r = 0;
            else if ( one.getSpeed() - other.getSpeed() < 0 )
                r = -1;
            else
                r = 1;
            return r * -1;
        }
    };

    /**
     * Sorts ascending by code: auto, then manual, then none.
     */
    private final Comparator<VideoRecord> recognitionComparator = new Comparator<VideoRecord>()
    {
        public int compare( VideoRecord one, VideoRecord other )
        {
            int oneInt = recognitionTypeToInt( one.recognitionType ), otherInt = recognitionTypeToInt( other.recognitionType );
            int r = 0;
            if ( oneInt == otherInt )
                r = 0;
            else
                r = oneInt - otherInt;
            return r;
        }
    };

    private VideoLibrary()
    {
        _recordings = new TreeSet<VideoRecord>( nameComparator );
    }

    /**
     * Sorts a copy, so callers can change the list without touching the set. Any order other than
     * bySpeed or byRecognitionType, including null, sorts newest first.
     */
    public ArrayList<VideoRecord> getRecordings( SortOrder sortOrder )
    {
        ArrayList<VideoRecord> r = new ArrayList<VideoRecord>( _recordings );

        final Comparator<VideoRecord> comparator = ( sortOrder == SortOrder.byRecognitionType ) ? recognitionComparator : ( sortOrder == SortOrder.bySpeed ) ? speedComparator : dateDescComparator;
        Collections.sort( r, comparator );

        return r;
    }

    public void addRecord( VideoRecord record )
    {
        // A null record is ignored. ceiling returns the smallest element whose name is not below
        // the record's; that element has the same name only if such a record already exists, in
        // which case it is replaced and its data file deleted.
        if ( record != null )
        {
            VideoRecord existing = _recordings.ceiling( record );
            if ( existing != null && existing.getFileName().compareTo( record.getFileName() ) == 0 )
            {
                _recordings.remove( existing );
                deleteFile( existing.getDatName(), false );
            }

            _recordings.add( record );
        }
    }

    public void reload()
    {
        // The order matters: directories first, then the samples so that the scan below finds
        // them, and orphan deletion only after the set holds every matched data name.
        resolveDirectories();
        copySamplesOnce();

        _recordings.clear();
        String[] videoFiles = listVideoFiles();

        File privateDir = new File( getPrivateDir() );
        for ( int i = 0; videoFiles != null && i < videoFiles.length; i++ )
        {
            // Gives "" when no single data file matches, which createRecord turns into a none
            // record.
            String datFileName = findDatFile( videoFiles[i], privateDir );

            VideoRecord vr = createRecord( videoFiles[i], datFileName );
            if ( vr != null )
                _recordings.add( vr );
        }

        deleteOrphanFiles();
    }

    /**
     * Uses the same lookup as addRecord. Both the video and its data file are deleted, and nothing
     * happens if no record has that name.
     */
    public void removeRecord( VideoRecord record )
    {
        VideoRecord existing = _recordings.ceiling( record );
        if ( existing != null && existing.getFileName().compareTo( record.getFileName() ) == 0 )
        {
            _recordings.remove( existing );
            deleteFile( existing.getFileName(), true );
            deleteFile( existing.getDatName(), false );
        }
    }

    public int getCount()
    {
        return _recordings.size();
    }

    /**
     * Counts every file in the private folder, or returns 0 if the folder cannot be listed.
     */
    public int getFileCount()
    {
        return ( new File( getPrivateDir() ).list() == null ) ? 0 : new File( getPrivateDir() ).list().length;
    }

    /**
     * Returns the newest recording and then the fastest, which may be the same record twice; the
     * list is empty when there are no recordings.
     */
    public ArrayList<VideoRecord> getHighlights()
    {
        ArrayList<VideoRecord> r = new ArrayList<VideoRecord>();

        ArrayList<VideoRecord> all = new ArrayList<VideoRecord>( _recordings );
        if ( all.size() != 0 )
        {
            Collections.sort( all, dateDescComparator );
            r.add( all.get( 0 ) );
            Collections.sort( all, speedComparator );
            r.add( all.get( 0 ) );
        }

        return r;
    }

    /**
     * Null until reload has run.
     */
    public String getMoviesDir()
    {
        return _moviesDir;
    }

    public String getPrivateDir()
    {
        return _privateDir;
    }

    /**
     * Formats the current time the way listVideoFiles and extractTimestamp expect, so the new
     * video is found by the next reload.
     */
    public String newVideoName()
    {
        return _filePrefix + new SimpleDateFormat( "yyyyMMdd_HHmmss" ).format( new Date() ) + ".mp4";
    }
}
