/*
 * Parses a purchase from JSON, and both fields are required. A missing field or malformed text
 * becomes an unchecked IllegalArgumentException that carries the input, with the JSONException as
 * its cause, so callers need no throws clause.
 */
package com.lansaria.ttf2.vo;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reports it in a payment result's RESULT_OBJECT. */
public class PurchaseVO
{
    private final String itemId;
    private final String paymentId;

    public PurchaseVO(String json)
    {
        try {
            JSONObject o = new JSONObject(json);
            itemId = o.getString("itemId");
            paymentId = o.getString("paymentId");
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad purchase: " + json, e);
        }
    }

    public String getItemId()
    {
        return itemId;
    }

    public String getPaymentId()
    {
        return paymentId;
    }

    @Override
    public String toString()
    {
        return "itemId=" + itemId + ", paymentId=" + paymentId;
    }
}
