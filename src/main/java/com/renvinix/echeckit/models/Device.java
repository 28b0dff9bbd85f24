/*
 * Builds a JSON:API "devices" resource holding an endpoint ARN and a name; each with-method sets
 * one field and returns this instance, so calls can be chained.
 */
package com.renvinix.echeckit.models;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "devices")
public class Device extends Resource {

    @Json(name = "endpoint_arn")
    private String endpointArn;

    @Json(name = "name")
    private String name;

    public Device() {
    }

    public Device withEndpointArn(String endpointArn){
        this.endpointArn = endpointArn;
        return this;
    }

    public Device withName(String name){
        this.name = name;
        return this;
    }
}
