// Stand-in for the cashier SDK's OrderInfo (not the real SDK): the order the cashier hands back
// to the app (see PayUtil). Setters for tests.
package com.pay.paytypelibrary;

import java.io.Serializable;

public class OrderInfo implements Serializable {
    private String productCode;
    private String tradeNo;
    private String wxAppId;
    private String ghOriId;
    private String pathUrl;
    private String tokenId;
    private String miniProgramType;

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public String getWxAppId() {
        return wxAppId;
    }

    public void setWxAppId(String wxAppId) {
        this.wxAppId = wxAppId;
    }

    public String getGhOriId() {
        return ghOriId;
    }

    public void setGhOriId(String ghOriId) {
        this.ghOriId = ghOriId;
    }

    public String getPathUrl() {
        return pathUrl;
    }

    public void setPathUrl(String pathUrl) {
        this.pathUrl = pathUrl;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getMiniProgramType() {
        return miniProgramType;
    }

    public void setMiniProgramType(String miniProgramType) {
        this.miniProgramType = miniProgramType;
    }
}
