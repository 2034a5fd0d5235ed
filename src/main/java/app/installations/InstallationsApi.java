package app.installations;

public interface InstallationsApi {
    s3.i_2<com.google.firebase.installations.e_2> getAuthToken(boolean forceRefresh);

    s3.i_2<String> getFid();
}
