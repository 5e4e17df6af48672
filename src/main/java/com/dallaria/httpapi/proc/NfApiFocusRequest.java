/*
 * Sends a button command for one channel to the fcgi endpoint, adding api, ch and cmd to the
 * parameters the superclass returns. The channel and command are set after construction. The
 * copying constructor carries them over from an earlier request, so the command can be rebuilt
 * with a new scheme, host or port.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class NfApiFocusRequest extends NfApiStringRequest {
    private static final String uripath = "/cgi-bin/webra_fcgi.fcgi";
    private int channel;
    private String cmd;

    public NfApiFocusRequest(int method, String hscheme, String host, int port, Response.Listener<String> listener,
                             Response.ErrorListener errorListener) throws MalformedURLException {
        super(method, hscheme, host, port, uripath, getDefaultParam(), listener, errorListener);
    }

    public NfApiFocusRequest(NfApiFocusRequest request, int method, String hscheme, String host, int port, Response.Listener<String> listener,
                             Response.ErrorListener errorListener) throws MalformedURLException, AuthFailureError {
        super(method, hscheme, host, port, uripath, getDefaultParam(), listener, errorListener);
        this.setChannel(request.getChannel());
        this.setCmd(request.getCmd());
    }

    /**
     * Returns a new empty map on each call, so instances never share one.
     */
    private static Map<String, String> getDefaultParam() {
        return new HashMap<String, String>();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // The superclass parameters are copied into a new map so that map is not changed. The
        // three puts override any keys with the same names.
        Map<String, String> map = new HashMap<String, String>(super.getParams());

        map.put("api", "set_setup.camera.compatibility_button_cmd");
        // channel is 0 unless setChannel or the copying constructor set it.
        map.put("ch",Integer.toString(channel));
        // If setCmd was never called, cmd is null here, and HashMap stores the null value.
        map.put("cmd",cmd);

        return map;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }
}
