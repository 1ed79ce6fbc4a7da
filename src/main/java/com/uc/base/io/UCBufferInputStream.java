package com.uc.base.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream in one of two modes: buffered reads (0), or direct reads limited to a byte budget
 * held in iCount (1). When iFlowDataListener is set, its first element adds up the bytes taken
 * from the wrapped stream.
 */
public class UCBufferInputStream extends InputStream
{
   public static int BUFFER_SIZE = 1024;
   private byte iUseType = 0;	//0=缓冲读取;1=按长度直接读取
   public int iCount = 0;
   private int iPos = 0;
   private byte[] iBuffer = null;
   private InputStream iIs = null;
   public byte iFunctionFlag = 0x01;
   public int[] iFlowDataListener = null; //用于流量统计，当为空时不统计
   
   public UCBufferInputStream( InputStream is )
   {
      iIs = is;
      iCount = 0;
      iBuffer = new byte[BUFFER_SIZE];
   }
   
   public UCBufferInputStream( InputStream is, int size )
   {
	   iCount = size;
	   iIs = is;
	   // Length mode allocates no buffer, so every read path must check iUseType before touching
	   // iBuffer.
	   iUseType = 1;
   }

   public InputStream getOriginalStream()
   {
      return iIs;
   }
   
   private void fill() throws IOException
   {
      iPos = 0;
      iCount = iIs.read( iBuffer, 0, iBuffer.length );
      // Only a positive count is added, so the -1 returned at end of stream never lowers the
      // traffic total.
      if( iCount > 0  && iFlowDataListener != null )
      	iFlowDataListener[0] += iCount;
   }
   
   public final int read() throws IOException
   {
	   if( iUseType == 1 )
	   {
		   if( iCount <= 0 )
			   throw new EOFException();
		   iCount--;
		   return iIs.read();
	   }
	   
	   // True when bit 0 of iFunctionFlag is clear; reads then skip the buffer and go straight to
	   // the wrapped stream.
	   if( iFunctionFlag != ( iFunctionFlag | 0x01 ) )
	   {
		   int b = iIs.read();
		   if( b >= 0 && iFlowDataListener != null )
		     iFlowDataListener[0]++;
		   return b;
	   }

      if( iCount < 1 )
      {
         fill();
         if( iCount < 0 )
            return -1;
      }
      
      iCount--;
      // Masking keeps the result in 0..255, so a 0xFF byte returns 255 rather than -1, the
      // end-of-stream value.
      return iBuffer[iPos++] & 0x00FF;
   }
   
   public final int read( byte b[], int off, int len ) throws IOException
   {
	   if( iUseType == 1 )
	   {
		   // Reads no further than the budget; -1 once it is spent or the stream has ended.
		   if( iCount <= 0 )
			   return -1;
		   int readLen = iIs.read( b, off, Math.min( len, iCount ) );
		   if( readLen > 0 )
			   iCount -= readLen;
		   return readLen;
	   }
      int avail, cnt = 0;
      
      if( iCount > 0 )
      {
         cnt = Math.min( iCount, len );
         System.arraycopy( iBuffer, iPos, b, off, cnt );
         iCount -= cnt;
         iPos += cnt;
         off += cnt;
         len -= cnt;
      }

      while( len > 0 )
      {
         avail = iIs.read( b, off, len );
         if( avail < 0 )
         {
            // Returns -1 only if no byte was delivered; otherwise the partial count read before
            // end of stream.
            if( cnt == 0 )
               cnt = -1;
            break;
         }
         if( iFlowDataListener != null )
        	iFlowDataListener[0] += avail;
         off += avail;
         len -= avail;
         cnt += avail;
      }

      return cnt;
   }
   
   public final boolean markSupported()
   {
      return( false );
   }
   
   public final void close() throws IOException
   {
	   super.close();
	   if( iIs != null )
	   {
		   iIs.close();
	   }
	   iBuffer = null;
	   iIs = null;
   }
}
