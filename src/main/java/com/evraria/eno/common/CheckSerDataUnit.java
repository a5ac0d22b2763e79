/*
 * Holds the shared server list and measures the offset between server time and phone time.
 * Building an instance replaces the static server list with two fixed entries. getSerDateDiff
 * reads the server time text from the application's network unit, parses it, and stores the
 * difference in EnoApplaction.mTimeDiff; a parse failure prints the stack trace and leaves the
 * previous offset in place.
 */
package com.evraria.eno.common;

import android.content.Context;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.net.data.ServerInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CheckSerDataUnit {
    static Context mContext;
    public static List<ServerInfo> mServerList = new ArrayList<ServerInfo>();

    public CheckSerDataUnit(Context ctx) {
        mContext = ctx;
        // Clearing first means creating several instances never duplicates the entries.
        mServerList.clear();

        ServerInfo serverInfo1 = new ServerInfo();
        serverInfo1.setServerIp("203.0.113.10");
        serverInfo1.setServerPort(80);
        mServerList.add(serverInfo1);

        ServerInfo serverInfo2 = new ServerInfo();
        serverInfo2.setServerIp("203.0.113.20");
        serverInfo2.setServerPort(8080);
        mServerList.add(serverInfo2);

    }

    public void getSerDateDiff() {
        String data = EnoApplaction.mBlNetworkUnit.getServerTime();

        // Parsed in the phone's default time zone. Example: server "12:00:05" and phone
        // 12:00:00.700 give 12:00:05.000 minus 12:00:00.000, an offset of 5000 ms.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            Date sd = df.parse(data);

            // The plugs' time comes in whole seconds, so the phone's is taken in whole seconds too.
            EnoApplaction.mTimeDiff = sd.getTime() - System.currentTimeMillis() / 1000 * 1000;

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
