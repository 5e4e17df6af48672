/*
 * Callbacks a transport's reader thread makes; in dataReceived only the first length bytes are
 * valid, and the array is reused for the next read.
 */
package com.dallaria.stream.net;

import com.dallaria.stream.rtsp.Message;

public interface TransportListener {
  void connected(Transport transport)throws Throwable;
  void dataReceived(Transport transport, byte[] data,int length)throws Throwable;
  void dataSent(Transport transport)throws Throwable;
  void remoteDisconnection(Transport transport)throws Throwable;
  void error(Transport transport, Throwable error);
  void error(Transport transport,Message message, Throwable error);
  void EOFreceived(Transport transport, String error);

}
