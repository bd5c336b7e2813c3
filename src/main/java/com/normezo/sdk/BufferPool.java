package com.normezo.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Reuses byte buffers for HTTP reads. getBuffer hands out a returned buffer that is large enough,
 * or a new one; at most 8 buffers are kept.
 */
final class BufferPool {

	private final List<byte[]> buffers = new ArrayList<byte[]>();

	synchronized byte[] getBuffer(int size) {
		for (int i = 0; i < buffers.size(); i++) {
			if (buffers.get(i).length >= size) {
				return buffers.remove(i);
			}
		}
		return new byte[size];
	}

	synchronized void returnBuffer(byte[] buffer) {
		if (buffer != null && buffers.size() < 8) {
			buffers.add(buffer);
		}
	}
}
