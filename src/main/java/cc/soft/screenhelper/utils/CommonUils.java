/*
 * Keeps a JSON list of known hosts in Setting under Device_Cache, with at most one entry per IP
 * and the latest saved host last.
 */
package cc.soft.screenhelper.utils;

import android.content.Context;

import cc.soft.screenhelper.bean.HostEntity;
import cc.soft.screenhelper.common.Setting;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CommonUils {

    /**
     * Does nothing if entity or context is null; context is only checked, not used. An empty cache
     * or the text "null" starts a new one-element list.
     */
    public static void setDeviceToCache(HostEntity entity, Context context) {
        if (entity != null && context != null) {
            Gson gson = new Gson();
            String device = Setting.getNormalValue(Setting.Device_Cache, "");
            if ("null".equals(device) || "".equals(device)) {
                List<HostEntity> localArticleList = new ArrayList<>();
                // 存入本地
                localArticleList.add(entity);
                String finalCache = gson.toJson(localArticleList);
                Setting.setNormalValue(Setting.Device_Cache, finalCache);
            } else {
                try {
                    // JSONArray rejects anything that is not an array, which lands in the catch
                    // and leaves the cache unchanged.
                    JSONArray json = new JSONArray(device);
                    List<HostEntity> localArticleList = gson.fromJson(json.toString(), new TypeToken<List<HostEntity>>() {
                    }.getType());
                    int pos = -1;
                    // Only the first entry with an equal non-null IP is removed. With [A at 1.1, B
                    // at 2.2], saving a new 1.1 host gives [B, new 1.1]. An entity with a null IP
                    // is always appended.
                    for (int i = 0; i < localArticleList.size(); i++) {
                        if (localArticleList.get(i).getIp() != null && localArticleList.get(i).getIp().equals(entity.getIp())) {
                            pos = i;
                            break;
                        }
                    }
                    if (pos != -1) {
                        localArticleList.remove(pos);
                    }
                    localArticleList.add(entity);
                    String finalCache = gson.toJson(localArticleList);
                    Setting.setNormalValue(Setting.Device_Cache, finalCache);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
