package com.elnolin.forwatch.data;

/**
 * MiGuResInfo（咪咕应用的一个资源文件）: where to download it and the name it is uploaded under.
 **/
public class MiGuResInfo extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String aud_url;

    private String aud_name;

    public String getAud_url() {
        return aud_url;
    }

    public String getAud_name() {
        return aud_name;
    }
}
