/*
 * Collects the ContentData items returned by a fetch, together with an error code that stays
 * UNKNOWN until setError is called. The list is copy-on-write, so toString can iterate while
 * another thread appends.
 */
package com.jalvera.portal;

import java.util.concurrent.CopyOnWriteArrayList;

public class ContentFetchResponse {
    private ContentFetcherErrorType mError;
    private CopyOnWriteArrayList<ContentData> mContents;

    public ContentFetchResponse() {
        mError = ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_UNKNOWN;
        mContents = new CopyOnWriteArrayList<ContentData>();
    }

    public ContentData getContent(int index) {
        // Out-of-range or negative indexes return null instead of throwing.
        if ( mContents != null && index >= 0 && index < mContents.size()) {
            return mContents.get(index);
        } else {
            return null;
        }
    }

    public void setError(ContentFetcherErrorType error) {
        mError = error;
    }

    public void appendContents(ContentData contentData) {
        mContents.add(contentData);
    }

    public int getContentCount() {
        if(mContents != null) {
            return mContents.size();
        }else
            return 0;
    }

    @Override
    public String toString(){
        // Each item adds a CRLF-separated line with its title and category, so an empty response
        // yields an empty string.
        String msg = "";
        for(ContentData content : mContents){
            msg  += " " + "\r\n" + " Title = " + content.getTitle() + ",  Category = " + content.getContentCategoryName();
        }
        return msg;
    }
}
