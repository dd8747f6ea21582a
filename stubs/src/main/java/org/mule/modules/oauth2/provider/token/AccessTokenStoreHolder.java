// Stand-in for the Mule 3 runtime API (OAuth2 provider module): the access token a request was authorized with.
package org.mule.modules.oauth2.provider.token;

public class AccessTokenStoreHolder {

  private final AccessToken accessToken;

  public AccessTokenStoreHolder(String clientId) {
    this.accessToken = new AccessToken(clientId);
  }

  public AccessToken getAccessToken() {
    return accessToken;
  }

  public static class AccessToken {
    private final String clientId;

    AccessToken(String clientId) {
      this.clientId = clientId;
    }

    public String getClientId() {
      return clientId;
    }
  }
}
