/*
 * Reads a text log file lazily, line by line, in a given charset, turning each line into a Line
 * that splits pipe-separated time, elapsed, duration, status and message fields. Each call to
 * iterator, getRows or getSlice opens the file anew through a LineIterator, which keeps one line
 * of lookahead and closes the reader once the end or the requested count is reached. The total
 * line count comes from a separate full read on first use, is cached, and backs the collections'
 * size methods.
 */
package COM.elrolix.fmeserver.webui.jobman;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

/** Log file with line by line access. */
public class LogFileBean
{
	/**
	 * SimpleDateFormat is not thread-safe, so every parse through this shared instance is done
	 * inside a synchronized block on it.
	 */
	private static final DateFormat		DATE_FORMAT	= new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

	private final File			file_;
	private final Charset		charset_;
  /**
   * -1 means not yet counted; getNumLines fills it on first call and reuses it after that.
   */
  private int					numlines_ = -1;

	/** Internal implementation.  */
	private class LineIterator implements Iterator<Line>
	{
		private final BufferedReader					readerIn_;

		/**
		 * Lines still to return; -1 means unlimited and 0 means done.
		 */
		private int					nCount_;
		/**
		 * 1-based number of the line held in sLastLine_, e.g. 3 after skipping an offset of 2, so
		 * Line numbers match file line numbers.
		 */
		private int					nLinesRead_;
    /**
     * One-line lookahead: hasNext tests it and next returns it before reading the following line;
     * null means end of file.
     */
    private String				sLastLine_;

		/** Construct. */
		public LineIterator
			()
		{
				// Offset 0 and count -1 iterate the whole file from its first line.
				this( 0, -1 );
		}
		public LineIterator
			( int nOffset
			, final int nCount
			)
		{
			this.nLinesRead_ = 0;
			if( nCount == -1 )
				Logger.getLogger( LineIterator.class.getName() ).info( MessageFormat.format( "Iterating through log file {0}", file_ ) );
			else
				Logger.getLogger( LineIterator.class.getName() ).info( MessageFormat.format( "Iterating through log file {0}, reading from offset {1} for {2} lines", file_, nOffset, nCount ) );
			
			nCount_ = nCount;
			{ // opening, initial prefetch
			  BufferedReader	in;

				try
				{
					in = new BufferedReader( new InputStreamReader( new FileInputStream( file_ ), charset_ ) );
					// Prefetch the first line, then skip nOffset more; an offset past the end
					// stops at null, so e.g. offset 10 on a 4-line file yields an empty iterator
					// rather than an error.
					sLastLine_ = in.readLine();
					nLinesRead_++;
					//  client may request empty file, offset > total lines
					while(nOffset-- > 0 && sLastLine_ != null) // either give the offset amount or nothing
					{
						sLastLine_ = in.readLine();
						nLinesRead_++;
					}
					// The reader is closed right away when nothing will be returned, at end of
					// file or for a count of 0, because next will never run to close it.
					if ( sLastLine_ == null || nCount == 0 ) in.close(); //  handled no next
				}
				catch( FileNotFoundException ex )
				{
					Logger.getLogger( LogFileBean.class.getName() ).log( Level.SEVERE, null, ex );
					// Open and read failures surface as unchecked IllegalArgumentException, since
					// the iterator methods cannot throw a checked exception.
					throw new IllegalArgumentException( ex );
				}
				catch( IOException ex )
				{
					Logger.getLogger( LogFileBean.class.getName() ).log( Level.SEVERE, null, ex );
					throw new IllegalArgumentException( ex );
				}
				readerIn_ = in;
			}
		}

		/**
		 * True only with a line in hand and count left; a count of 0, or any negative other than
		 * -1, gives false.
		 */
		public boolean hasNext(){return (sLastLine_ != null) && (nCount_>0 || nCount_ == -1);}

		public LogFileBean.Line next()
		{
			try
			{
					final LogFileBean.Line		line;

				// The Line is built from the lookahead before the next read, so it carries its own
				// line number.
				line = new Line( sLastLine_, nLinesRead_ );
				sLastLine_ = readerIn_.readLine(); // no next gives null
				if( sLastLine_ == null ) readerIn_.close(); //  handled no next
				nLinesRead_++;
				// Decrements only when limited, so -1 stays unlimited; e.g. count 2 returns two
				// lines, then nCount_ is 0, hasNext is false and the reader is closed.
				if( nCount_ > 0 ) nCount_--; // else unlimited; we have until end of file.
				if( nCount_ == 0 ) readerIn_.close();
				return line;
			}
			catch( IOException ex )
			{
				Logger.getLogger( LogFileBean.class.getName() ).log( Level.SEVERE, null, ex );
				throw new IllegalArgumentException( ex );
			}
		}

		@Override
		public void remove
			()
		{
			throw new UnsupportedOperationException( "Not supported.");
		}
	}

	/** Easy access to the line when split according to a well known format. */
	public class Line
	{
		private final String	elapsed_;
		private final String	duration_;
		private final String	status_;
		private final String	message_;
		private final String	line_;

		private final Date					time_;
		private int								number_;

		public Line
			( final String sLine
			, final int nNumber
			)
		{
			final String[]	vsSplits;

				String	time	= null;
				String	elapsed	= null;
				String	duration	= null;
				String	status	= null;
				String	message	= null;

			// Splits on literal pipes and trims fields 0 to 3, e.g. "t | 1.2 | 0.5 | WARN | a|b"
			// gives status "WARN" and message " a|b", rebuilt untrimmed from every field after the
			// fourth; String.split drops trailing empty fields.
			vsSplits = sLine.split( "\\|" );
			if( vsSplits != null )
			{
				if( vsSplits.length >= 1 )
					time = vsSplits[ 0 ].trim();

				if( vsSplits.length >= 2 )
					elapsed = vsSplits[ 1 ].trim();

				if( vsSplits.length >= 3 )
					duration = vsSplits[ 2 ].trim();

				if( vsSplits.length >= 4 )
					status = vsSplits[ 3 ].trim();

				if( vsSplits.length >= 5 )
				{
					  String	sMsg;

					sMsg = "";
					for( int c = 4; c < vsSplits.length; c++ ) // reconstruction of original message.
					{
						if( c > 4 )
							sMsg += '|';

						sMsg += vsSplits[ c ];
					}
					message = sMsg;
				}
			}

			{
					Date	date;

				try
				{
					synchronized( DATE_FORMAT )
					{
						// The first field is parsed as yyyy-MM-dd HH:mm:ss; a first field that
						// does not parse gives the epoch, new Date(0), instead of an exception.
						date = DATE_FORMAT.parse( time );
					}
				}
				catch( ParseException e )
				{
					date = new Date( 0 );
				}
				time_	= date;
			}
			elapsed_	= elapsed;
			duration_	= duration;
			status_	= status;
			message_	= message;
			number_	= nNumber;
			line_ = sLine;
		}

		/**
		 * Error and warning are judged by status prefix, so a status such as WARNING also counts
		 * as a warning.
		 */
		public boolean isError(){return (status_ != null && status_.startsWith( "ERROR" ));}
		public boolean isWarning(){return (status_ != null && status_.startsWith( "WARN" ));}
		public Date getTime(){return time_;}
		public String getElapsed(){return elapsed_;}
		public String getDuration(){return duration_;}
		public String getStatus(){return status_;}
		public String getMessage(){return message_;}
		public int getNumber(){return number_;}
		public String getLine(){return line_;}
	}

	/** Construct.  @param fIn Log file. @param charset Log file character set. */
	public LogFileBean
		( final File fIn
		, final Charset charset
		)
	{
		file_		= fIn;
		charset_	= charset;
	}

	public Iterator<LogFileBean.Line> iterator()
	{
		return new LineIterator();
	}

	public Charset getCharacterSet(){return charset_;}

	
  /**
   * Counts lines with a full read of its own, independent of any iterator, and closes the reader
   * quietly in finally even when reading fails.
   */
  private int computeNumLines() throws IOException
  {
		BufferedReader	in;
		in				= null;

		try 
    {
			Logger.getLogger( LogFileBean.class.getName() ).info( MessageFormat.format( "Opening log file {0}, reading lines", file_ ) );
			in = new BufferedReader( new InputStreamReader( new FileInputStream( file_ ), charset_ ) );

			int n = 0;
      while( in.readLine() != null )
	      n++;

      Logger.getLogger( LogFileBean.class.getName() ).info( MessageFormat.format( "\t{0}, {1} lines", file_, n ) );
      return n;
		}
		finally
		{
			IOUtils.closeQuietly( in );
		}
  }
  
  /** Return the total number of lines in the log file **/
  public int getNumLines() throws IOException
  {
    // The count is cached after the first call, so lines added to the file later are not
    // reflected.
    if (numlines_ == -1) numlines_ = computeNumLines(); // compute if needed
    return numlines_;
  }
	
	public Collection<Line> getRows
		()
	{
		// Each iterator call opens the file again; size counts the whole file and returns -1 if
		// counting fails with IOException.
		return new AbstractCollection<Line>()
		{
			@Override
			public Iterator<Line> iterator()
			{
				return new LineIterator();
			}
			
			@Override
			public int size()
			{
				try
				{
					return getNumLines();
				}
				catch( IOException e )
				{
					return -1;
				}
			}
		};
	}

	public Collection<Line> getSlice(final int nOffset, final int nCount)
	{
		return new AbstractCollection<Line>()
    {
      @Override
      public Iterator<Line> iterator()
      {
        return new LineIterator(nOffset, nCount );
      }

      @Override
      public int size()
      {
        try
        {
          // Lines left after the offset, capped at the count, e.g. 10 lines, offset 8 and count 5
          // give min(max(0, 2), 5) = 2; an offset past the end gives 0.
          return Math.min( Math.max( 0, getNumLines() - nOffset), nCount );
        }
        catch( IOException e )
        {
          return -1;
        }
      }
    };
  }

	public String getName(){return file_.getName();}

	public File getFile(){return file_;}

	/**
	 * Byte length of the file from File.length, not its line count, which getNumLines gives.
	 */
	public long size(){return file_.length();}
}
