/*
 * A ByteArrayOutputStream whose backing array is borrowed from a BufferPool and returned to it.
 * The initial buffer is at least 256 bytes. When a write does not fit, a pool buffer of twice the
 * needed size replaces the current one. close returns the buffer to the pool and clears the
 * reference.
 */
package com.normezo.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class PooledByteArrayOutputStream extends ByteArrayOutputStream {

	private final BufferPool pool;
	
	PooledByteArrayOutputStream(BufferPool bufferPool, int size) {
		super();
		this.pool=bufferPool;
		buf=pool.getBuffer((size<256)?256:size);
	}
	
	@Override
	public void close() throws IOException {
		pool.returnBuffer(buf);
		buf=null;
		super.close();
	}
	
	@Override
	public void finalize() {
		pool.returnBuffer(buf);
	}
	
	private void ensureCapacity(int length) {
		if(count+length>buf.length) {
			byte [] old=buf;
			// Example: with count 200 and a 100-byte write into a 256-byte buffer, 600 bytes are
			// requested. The first 200 bytes are copied and the old array goes back to the pool.
			buf=this.pool.getBuffer((count+length)*2);
			System.arraycopy(old, 0, buf, 0, count);
			pool.returnBuffer(old);
		}
	}

	@Override
	public synchronized void write(byte[] buffer, int offset, int len) {
		ensureCapacity(len);
		super.write(buffer, offset, len);
	}

	@Override
	public synchronized void write(int oneByte) {
		ensureCapacity(1);
		super.write(oneByte);
	}
}
