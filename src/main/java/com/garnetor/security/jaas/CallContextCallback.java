package com.garnetor.security.jaas;

import java.util.Map;

import javax.security.auth.callback.Callback;

/**
 * Asks the callback handler for the context of the call being authenticated.
 */
public class CallContextCallback implements Callback {
  private Map callContext = null;

  public void setCallContext(Map callContext) {
    this.callContext = callContext;
  }

  public Map getCallContext() {
    return callContext;
  }
}
