package com.tortano.handheldneighbor.model;

public class AppConfig {

    public String apiId;

    public UserInfo userInfo;

    public static class UserInfo {
        public String badge;
        public String intro;
        public String nickname;
        public String photo;
        public String score;
        public String sex;
        public String tel;
        public String token;
        public String userId;
    }
}
