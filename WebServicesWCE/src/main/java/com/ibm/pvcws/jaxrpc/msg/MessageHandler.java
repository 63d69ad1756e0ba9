package com.ibm.pvcws.jaxrpc.msg;

/**
 * Hook into an operation's messages. The operation loads the class named by its
 * "com.ibm.pvcws.jaxrpc.msg.handler" property, configures it with its
 * "com.ibm.pvcws.jaxrpc.msg.config" property and hands it each request before it is
 * sent and each response once it is parsed; the handler may read or change them.
 */
public interface MessageHandler {

  /** Configures the handler. */
  void configure(String config) throws Exception;

  /** Sees the request message before it is sent. */
  void request(Message msg) throws Exception;

  /** Sees the response message after it is parsed. */
  void response(Message msg) throws Exception;
}
