/*
 * Stand-in for the SK planet (old OneStore) IAP library's Response: a plain holder of a purchase
 * response, its result and the products in it.
 */
package com.skplanet.dodo.pdu;

import java.util.List;

public class Response {

    public String api_version;
    public String identifier;
    public String method;
    public Result result;

    public Response(String api_version, String identifier, String method, Result result) {
        this.api_version = api_version;
        this.identifier = identifier;
        this.method = method;
        this.result = result;
    }

    public static class Result {
        public String code;
        public String message;
        public String txid;
        public String receipt;
        public int count;
        public List<Product> product;

        public Result(String code, String message, String txid, String receipt, int count, List<Product> product) {
            this.code = code;
            this.message = message;
            this.txid = txid;
            this.receipt = receipt;
            this.count = count;
            this.product = product;
        }
    }

    public static class Product {
        public String id;
        public String name;
        public String type;
        public double price;

        public Product(String id, String name, String type, double price) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.price = price;
        }
    }
}
