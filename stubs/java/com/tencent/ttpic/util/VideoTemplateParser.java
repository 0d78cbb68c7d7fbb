/*
 * Stand-in for the ttpic sticker SDK's VideoTemplateParser. Reads a material folder's plain
 * <name>.json, or, when that is missing, <name>.dat run through the DecryptListener. Understands
 * only "supportLandscape" and the "id" of each entry of "itemList". Files only: no assets.
 */
package com.tencent.ttpic.util;

import com.tencent.ttpic.model.VideoMaterial;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class VideoTemplateParser {

    /**
     * @param flag not reproduced by this stand-in; ignored
     * @return the material, or null when its parameters cannot be read
     */
    public static VideoMaterial parseVideoMaterial(String dir, String name, boolean flag, DecryptListener listener) {
        try {
            File json = new File(dir, name + ".json");
            byte[] bytes;
            if (json.isFile()) {
                bytes = Files.readAllBytes(json.toPath());
            } else {
                bytes = listener.decrypt(Files.readAllBytes(new File(dir, name + ".dat").toPath()));
            }
            JSONObject params = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            List<String> itemIds = new ArrayList<>();
            JSONArray items = params.optJSONArray("itemList");
            for (int i = 0; items != null && i < items.length(); i++) {
                itemIds.add(items.getJSONObject(i).getString("id"));
            }
            return new VideoMaterial(dir, params.optBoolean("supportLandscape", false), itemIds);
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
