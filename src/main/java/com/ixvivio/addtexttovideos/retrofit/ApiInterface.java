package com.ixvivio.addtexttovideos.retrofit;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiInterface {

    /** The reply body is the encrypted JSON that help/Crypto decrypts. */
    @FormUrlEncoded
    @POST("admob")
    Call<String> GetAdmobData(@Field("package_name") String packageName);
}
