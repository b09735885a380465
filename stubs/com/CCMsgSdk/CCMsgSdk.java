// Stand-in for the live room's message service, kept in this process. The game's commands are
// JSON: {"cmd":"enter"} and {"cmd":"leave"} join and leave the room named by the handle, and
// {"cmd":"say","text":...} says something in a room that was entered; the room sends back what was
// said in it as {"handle":...,"text":...}, which fetchMessage hands over in order.
package com.CCMsgSdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CCMsgSdk {
    private static final CCMsgSdk sInstance = new CCMsgSdk();

    private final Set<Integer> mRooms = new HashSet<Integer>();
    private List<String> mMessages = new ArrayList<String>();

    public static CCMsgSdk shareInstance() {
        return sInstance;
    }

    /** 0 when the command was taken, -1 when it is not JSON, unknown or not allowed now. */
    public synchronized int control(String msg, int handle) {
        try {
            JSONObject command = new JSONObject(msg);
            String cmd = command.getString("cmd");
            if (cmd.equals("enter")) {
                mRooms.add(handle);
                return 0;
            }
            if (cmd.equals("leave")) {
                return mRooms.remove(handle) ? 0 : -1;
            }
            if (cmd.equals("say") && mRooms.contains(handle)) {
                mMessages.add(new JSONObject().put("handle", handle).put("text", command.getString("text"))
                        .toString());
                return 0;
            }
            return -1;
        } catch (JSONException | NullPointerException e) {
            return -1;
        }
    }

    public synchronized List<String> fetchMessage() {
        List<String> messages = mMessages;
        mMessages = new ArrayList<String>();
        return messages;
    }
}
