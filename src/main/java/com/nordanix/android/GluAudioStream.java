package com.nordanix.android;

import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class GluAudioStream {
	// --------------------------------------------------------------
	// Constants
	// --------------------------------------------------------------
	static public final int READ_FAIL_TIMER_MS = 1000;
	
	static public final int STREAM_TYPE_AMR_NB =	0x00;
	
	// --------------------------------------------------------------
	// Factory function
	// --------------------------------------------------------------
	static public GluAudioStream createAudioStream(int streamType, int chunkLengthInMs) {
		// Only AMR-NB is supported. Any other type fails here at creation rather than later, when
		// the stream is first used.
		if(streamType==STREAM_TYPE_AMR_NB)
			return new GluAudioStreamAMRNB(chunkLengthInMs);
		else
			throw new RuntimeException("Doing this before the NPE gets ya.");
	}
	
	// --------------------------------------------------------------
	// Interface: This is the only stuff that should be touched outside of this class.
	// --------------------------------------------------------------
	
	/**
	 * You must call this before any reading, writing, flushing.
	 * Sets up communication line and marking any necessary variables.
	 * 
	 * @param inputStream	Input stream to read audio frames from.
	 * @return 		True if operation completed successfully.
	 */
	abstract public boolean prepInputStreamForSocketRead(InputStream inputStream) throws Exception;
	
	/**
	 * You must call this before you read the file.
	 * Sets up local file file for reading directly.
	 * 
	 * @param inputStream	Input stream to read audio frames from.
	 * @return 		True if operation completed successfully.
	 */
	abstract public boolean prepInputStreamForFileRead(InputStream inputStream) throws Exception;

	/**
	 * You must call this to close the stream.
	 * Cleans up any stream-specific stuff necessary.
	 */
	abstract public void close();
	
	/**
	 * Do whatever internal work should be done (even if no data remains to read).
	 * 
	 * @param inputStream	Input stream to read audio frames from.
	 * @return		True if operation completed successfully.
	 */
	abstract public boolean readInputStream(InputStream inputStream) throws Exception;
	
	/**
	 * Attempt read one frame from your input stream into the audio stream's internal queue.
	 * 
	 * @param inputStream	Input stream to read audio frames from.
	 * @return 		True if a frame was added successfully. This function can return false if insufficient data is ready and be called again.
	 */
	abstract public boolean readOneFrame(InputStream inputStream) throws Exception;
	
	/**
	 * Return true if the stream is ready to be outputted
	 * 
	 * @return 		True if a full chunk has been read
	 */
	abstract public boolean isChunkReady();

	/**
	 * Write the chunk to disc and reset the cached data
	 */
	abstract public void writeChunkToFileAndDispose(File file);
	
	/**
	 * Return current size of chunk
	 */
	abstract public int getChunkLength();
	
	/**
	 * Flush internal buffer to an output stream.
	 * This function will have no effect if there isn't actually anything in the cache.
	 * 
	 * @param outputStream 	Stream to write buffered frames to.
	 */
	abstract public void flush(OutputStream outputStream) throws Exception;
	
	/**
	 * Length of header in bytes
	 */
	abstract public int getHeaderLength();
	
	/**
	 * Length of one frame in ms
	 */
	abstract public int getFrameMS();
	
	// --------------------------------------------------------------
	// Data
	// --------------------------------------------------------------
	// Shared data
	protected byte[] m_internalBuffer = null;
	public int m_durationPerChunk = 0;	// number of ms of audio that fit into 1 chunk
	
	public boolean m_isPrepared = false;
	public boolean isPrepared(){ return m_isPrepared; }
	
	// --------------------------------------------------------------
	// Implementation for AMR-NB. 
	// --------------------------------------------------------------
	static public class GluAudioStreamAMRNB extends GluAudioStream {
		// AMR-NB data & implementation
		
		public static final int[] AMR_BYTES_PER_FRAME_BY_TYPE =	{
          /*  0). AMR 4.75 kbps      */   12,
          /*  1). AMR 5.15 kbps      */   13,
          /*  2). AMR 5.90 kbps      */   15,
          /*  3). AMR 6.70 kbps      */   17,
                                          19,
                                          20,
	                                      26,
	                                      31,
	                                       5,
	      /*  9). AMR-WB SID         */    0,
	      /* 10). GSM-EFR SID        */    0,
	      /* 11). TDMA-EFR SID       */    0,
	      /* 12). PDC-EFR SID        */	   0,
	      /* 13). future use         */    0,
	      /* 14). VOICE lost         */    0,
	      /* 15). VOICE lost         */    0,
		};
		
		/**
		 * This header is written at the start of every chunk file, and its length is skipped when
		 * a file is prepared for reading.
		 */
		public static final byte[] AMR_HEADER =					{ 0x23, 0x21, 0x41, 0x4D, 0x52, 0x0A };
		public static final int AMR_FRAME_LENGTH_MS = 			20;
		
		private int m_chunkPosition = 0;
	    private byte[] m_framePending = null;		// frame we're buffering in from the input stream, but aren't finished reading yet
	    private int m_unfinishedFrameSpec = -1;		// frame spec of an unfinished frame (or -1 for none in progress)
	    private int m_currentFrameCount = 0;		// # of frames within current chunk
		private int m_readFailCount = 0;			// how many times in a row have we not read a complete frame. caves in at m_maxReadFailsAllowed.
		private boolean m_concernedWithAtypicalReadFailure = false;
		private int m_maxFrameSize = 0;
		private int m_numFramesPerChunk = 0;		// # of frames per chunk
	    private final int m_maxReadFailsAllowed;		// consecutive incomplete frame reads before EOF is implied
		
		// Constructor
		public GluAudioStreamAMRNB(int durationPerChunk) {
		    m_maxReadFailsAllowed = 50;
			m_durationPerChunk = durationPerChunk;
			// Initialize AMR data
			// Compute max size of all frames
			for(int i = 0; i < AMR_BYTES_PER_FRAME_BY_TYPE.length; i++)
				if(m_maxFrameSize < AMR_BYTES_PER_FRAME_BY_TYPE[i])
					m_maxFrameSize = AMR_BYTES_PER_FRAME_BY_TYPE[i];

			// Each stored frame is one type byte plus its body, so the largest slot is 31 + 1 = 32
			// bytes.
			m_maxFrameSize += 1;	// Frametype is always outside of frame.
			
			// +1 to support copying data in in-progress frame.
			m_framePending = new byte[m_maxFrameSize];
			
			// This rounds down. For example, 1010 ms gives 50 frames, and the duration is then
			// corrected to 1000 ms below. Anything under 20 ms gives 0 frames, an empty buffer and
			// a chunk that always reports ready.
			m_numFramesPerChunk = (m_durationPerChunk / AMR_FRAME_LENGTH_MS); 
			
			if(durationPerChunk % AMR_FRAME_LENGTH_MS != 0) {
				Debug.log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				Debug.log("!WARNING: Uneven number of frames per chunk. Will round. This may cause you problems!");
				Debug.log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				m_durationPerChunk = m_numFramesPerChunk * AMR_FRAME_LENGTH_MS; 
			}
			
			// The buffer is sized for every frame at full size, so 50 frames need 1600 bytes.
			// readInputStream stops at the frame count, so writes never pass the end.
			m_internalBuffer = new byte[m_maxFrameSize * m_numFramesPerChunk];
		}
			
		public boolean isChunkReady() {
			return (m_currentFrameCount >= m_numFramesPerChunk);
		}

		@Override
		public int getChunkLength() {
			// This is bytes used in the buffer, type bytes included, not milliseconds.
			return m_chunkPosition;
		}

		/** {@inheritDoc} */
		public void writeChunkToFileAndDispose(File file) {
			// An empty chunk writes nothing, so a file holding only a header is never created.
			if(m_chunkPosition == 0) {
				Debug.log("Attempted to write chunk to file when position is 0.");
				return;
			}
			
			GluUtil.writeByteArrayToFile(AMR_HEADER, file);	
			GluUtil.writeByteArrayToFile(m_internalBuffer, 0, m_chunkPosition, file, true);
			// Resetting both counters starts a fresh chunk, and isChunkReady becomes false.
			m_chunkPosition = 0;
			m_currentFrameCount = 0;
		}
		
		// --------------------------------------------------------------
		// Data input
		// --------------------------------------------------------------
		/** {@inheritDoc} */
		public boolean prepInputStreamForSocketRead(InputStream inputStream) throws Exception {
			// We would read the header, but it may not have come in yet. Let readInputStream handle it.
			m_unfinishedFrameSpec = -1;
			// Socket data may simply arrive late, so repeated short reads never imply EOF here.
			m_concernedWithAtypicalReadFailure = false;

			m_readFailCount = 0;

			m_isPrepared = true;
			return m_isPrepared;
		}

		/** {@inheritDoc} */
		public boolean prepInputStreamForFileRead(InputStream inputStream) throws Exception {
			m_unfinishedFrameSpec = -1;

			m_readFailCount = 0;

			m_concernedWithAtypicalReadFailure = true;

			// Skip the file header if it is there
			if(inputStream.available() >= AMR_HEADER.length) {
				// Only the available length is checked; the skipped bytes are not compared with
				// AMR_HEADER. With fewer than 6 bytes available the stream stays unprepared and
				// the call can be retried.
				inputStream.skip(AMR_HEADER.length);
				m_isPrepared = true;
			}
			else {
				m_isPrepared = false;
			}
			return m_isPrepared;
		}

		/** {@inheritDoc} */
		public boolean readInputStream(InputStream inputStream) throws Exception {
			// Read all frames we can.
			int framesRead = 0;
			// The count is checked first, so a full chunk stops the loop without consuming the
			// next type byte.
			while(m_currentFrameCount < m_numFramesPerChunk && readOneFrame(inputStream))
				framesRead++;
			
			// True only when at least one complete frame was added. It is also false when the
			// chunk was already full.
			return framesRead > 0;
		}

		/** {@inheritDoc} */
		public boolean readOneFrame(InputStream inputStream) throws Exception {
			boolean successfulRead = false;

			// First read in the first byte of frame header
			if(m_unfinishedFrameSpec == -1) {
				// Nothing available yet
				if(inputStream.available() <= 0)
					return false;
				
				// The type byte is kept across calls. A frame whose body has not fully arrived can
				// then be finished on a later call without losing its type.
				m_unfinishedFrameSpec = inputStream.read();
				if(m_unfinishedFrameSpec == -1) {
					// available() reported data but read() hit the end, so the stream is finished.
					throw new EOFException();
				}
			}

			// This allows us to hold onto frame type, in case a heartbeat goes off or what
			// whatever and we don't have enough data for a single frame.

			// Get expected bytes for this frame type
			int numExpected = AMR_BYTES_PER_FRAME_BY_TYPE[((m_unfinishedFrameSpec >> 3) & 15)];

			// The table index above uses bits 3 to 6 of the type byte, so it always falls inside
			// the 16 entries. For example, 0x3C gives (0x3C >> 3) & 15 = 7, which is a 31-byte
			// body. Types mapped to 0 store only the type byte.
			int avail = inputStream.available();
			// If we don't have enough for a frame, then we have an insufficient frame
			if(avail < numExpected) {
				m_readFailCount++;
				// Only file reads give up. After 50 short reads in a row the pending type byte is
				// dropped and EOF is thrown. Socket reads just return false and wait for more data.
				if(m_readFailCount >= m_maxReadFailsAllowed && m_concernedWithAtypicalReadFailure) {
					Debug.log("Warning: Reads failed somehow, possibly unexpected frame sizes. Implied EOF.");
					m_unfinishedFrameSpec = -1;
					m_readFailCount = 0;
					throw new EOFException();
				}
			}
			else {
				m_readFailCount = 0;
				m_currentFrameCount++;
				// Dump the frame type and frame data directly into the internal buffer
				m_internalBuffer[m_chunkPosition] = (byte)m_unfinishedFrameSpec;
				m_chunkPosition += 1;
				m_unfinishedFrameSpec = -1;
				// The type byte is already stored and cleared, so the body lands directly after
				// it.
				inputStream.read(m_internalBuffer, m_chunkPosition, numExpected);
				m_chunkPosition += numExpected;
				successfulRead = true;
			}
			
			return successfulRead;
		}
		
		// --------------------------------------------------------------
		// Data output
		// --------------------------------------------------------------
		/** {@inheritDoc} */
		public void flush(OutputStream outputStream) throws Exception {
			// Write to output stream; the buffer is reset even if the write fails
			m_currentFrameCount = 0;
			try {
				outputStream.write(m_internalBuffer, 0, m_chunkPosition);
				m_chunkPosition = 0;
			}
			catch(Exception ex) {
				m_chunkPosition = 0;
				throw ex;
			}
		}

		@Override
		public int getFrameMS() {
			return AMR_FRAME_LENGTH_MS;
		}

		@Override
		public void close() {
			m_isPrepared = false;
		}

		@Override
		public int getHeaderLength() {
			return AMR_HEADER.length;
		}
	}
}
