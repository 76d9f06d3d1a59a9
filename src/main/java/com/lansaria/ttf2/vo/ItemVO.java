/*
 * Parses one item from JSON. A missing itemId, or text that is not a JSON object, makes the
 * constructor throw JSONException. An absent itemPriceString becomes null.
 */
package com.lansaria.ttf2.vo;

import org.json.JSONException;
import org.json.JSONObject;

/** An item of the store's catalogue, read from the store's JSON. */
public class ItemVO
{
    private final String itemId;
    private final String itemPriceString;

    public ItemVO(String json) throws JSONException
    {
        JSONObject o = new JSONObject(json);
        itemId = o.getString("itemId");
        itemPriceString = o.optString("itemPriceString", null);
    }

    public String getItemId()
    {
        return itemId;
    }

    public String getItemPriceString()
    {
        return itemPriceString;
    }

    public String dump()
    {
        return "itemId=" + itemId + ", itemPriceString=" + itemPriceString;
    }
}
