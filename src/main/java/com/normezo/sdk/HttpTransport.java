/*
 * Contract both transports meet: turn one TransportRequest into a SendResult, then close.
 */
package com.normezo.sdk;

import java.io.IOException;

interface HttpTransport
{
    public SendResult execute(TransportRequest request, BufferPool readBuffer) throws IOException;
    void close();
}
