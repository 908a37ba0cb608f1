package com.jalvera.portal.common;

/**
 * These constants carry no explicit codes, so reordering them changes their ordinal().
 */
public enum FetchType {
    FETCH_TYPE_DEFAULT, //local & cloud
    FETCH_TYPE_DB, //DB 쌓인 데이터
    FETCH_TYPE_LOCAL, //인터넷 없는 로컬 사용자데이터용
    FETCH_TYPE_CLOUD, //실시간 클라우드 대응용
    FETCH_TYPE_CLOUDWTC,
    FETCH_TYPE_SORTING,//DB 정렬용
    FETCH_TYPE_MODULE,//모듈 업데이트 체크용
    FETCH_TYPE_SIDELOAD
}
