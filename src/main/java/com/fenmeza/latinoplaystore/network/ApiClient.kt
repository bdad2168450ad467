package com.fenmeza.latinoplaystore.network

import com.fenmeza.latinoplaystore.model.AppsResponse
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

interface ApiService {
    @GET("apps.json")
    suspend fun getApps(): AppsResponse
}

object ApiClient {
    // The catalogue server is a setting: -Dlatinoplay.catalog.url=http://host:port/
    private val BASE_URL = System.getProperty("latinoplay.catalog.url", "http://localhost:8080/")

    val api: ApiService = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
