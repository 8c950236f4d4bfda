// Stand-in for the maker's sign-in library: the cookies a sign-in returns.
package com.jalnelix.login.model.response;

public class LoginResponse {

    public static class UserCookies {
        public String name;
        public String value;
        public String domain;
        public String path;
        public int maxAge;

        public String getCookie(boolean expires) {
            String cookie = name + "=" + value + "; Domain=" + domain + "; Path=" + path;
            return cookie + (expires ? "; Max-Age=0" : "; Max-Age=" + maxAge);
        }
    }
}
