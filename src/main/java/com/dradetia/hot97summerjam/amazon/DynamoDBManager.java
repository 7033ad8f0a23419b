/*
 * Wraps three DynamoDB client calls around a table object passed in by the caller: reading a
 * status string, loading one UserData by uid, and saving one. Each method gets its client through
 * table.a() and its name value through table.d(). On a b_2 exception each passes it to table.a
 * instead of throwing, so callers see an empty string, a null record or a silent return. UserData
 * is the record shape, and its getters carry annotations with string keys matching the property
 * names.
 */
package com.dradetia.hot97summerjam.amazon;

import com.amazonaws.b_2;
import com.amazonaws.services.dynamodb.a.e;
import com.amazonaws.services.dynamodb.a.g;
import com.amazonaws.services.dynamodb.a.i;
import com.amazonaws.services.dynamodb.a.j;
import com.amazonaws.services.dynamodb.a.n;
import com.amazonaws.services.dynamodb.a.p;
import com.amazonaws.services.dynamodb.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodb.model.c;
import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.util.AppUtils;

public class DynamoDBManager {
    /**
     * Returns the empty string when the client is null, when the reported value is null, on
     * ResourceNotFoundException, or on a b_2 exception after table.a receives it.
     */
    public static String getTableStatus(com.amazonaws.f.b table) {
        String value = "";

        try {
            com.amazonaws.services.dynamodb.b client = table.a();          
            c request = new c().a(table.d());
    
            if (client != null) {
                value = client.a(request).a().c();

                // Normalizing null here means every return path yields a non-null String.
                if (value == null) {
                    value = "";
                }
            }
        } catch (ResourceNotFoundException exception) {
        } catch (b_2 exception) {
            table.a(exception);
        }
        
        return value;
    }
    
    /**
     * Builds a fresh configuration from table.d() on each call and returns null when a b_2
     * exception occurs.
     */
    public static UserData loadUserData(com.amazonaws.f.b table, String uid) {
        com.amazonaws.services.dynamodb.b client = table.a();
        i mapper = new i(client);
        String tableName = table.d();
        j.c mapperConfig = new j.c(tableName);
        j mapperConfigOverride = new j(mapperConfig);
        UserData userData;
        
        try {
            userData = mapper.a(UserData.class, uid, mapperConfigOverride);
        } catch (b_2 exception) {
            table.a(exception);
            userData = null;
        }
        
        return userData;
    }

    /**
     * Uses the same per-call configuration as loadUserData. A b_2 exception goes to table.a and is
     * not rethrown, so this method gives the caller no sign of whether the write succeeded.
     */
    public static void saveUserData(com.amazonaws.f.b table, UserData userData) {
        com.amazonaws.services.dynamodb.b client = table.a();
        i mapper = new i(client);
        String tableName = table.d();
        j.c mapperConfig = new j.c(tableName);
        j mapperConfigOverride = new j(mapperConfig);

        try {
            mapper.a(userData, mapperConfigOverride);
        } catch (b_2 exception) {
            table.a(exception);
        }
    }

    @p(a="REPLACED_BY_C0NFIG_FILE_ON_SAVE")
    public static class UserData {
        private String mUserID;
        private boolean mFavorite;
        /**
         * Boxed, so it may be null, unlike the primitive fields, which default to 0 or false.
         */
        private Integer mRating;
        private int mClientEventID;
        private int mParentID;
        private boolean mVote;
        private int mParentType;
        private String mReview;

        /**
         * Computed, not stored: the last code, user id, parent id and parent type are joined with
         * underscores and hashed. For example, user "u1", parent 5 and type 2 give lastCode_u1_5_2
         * before md5Hex. A null user id appends the text null.
         */
        @g(a = "userDataID")
        public String getUserDataID() {
            StringBuilder sb = new StringBuilder(EventApplication.getLastCode());
            sb.append("_");
            sb.append(mUserID);
            sb.append("_");
            sb.append(mParentID);
            sb.append("_");
            sb.append(mParentType);

            return AppUtils.md5Hex(sb.toString());
        }

        @n(a = "userID")
        public String getUserID() {
            return this.mUserID;
        }

        public void setUserID(String userID) {
            this.mUserID = userID;
        }

        @e(a = "clientEventID")
        public int getClientEventID() {
            return this.mClientEventID;
        }

        public void setClientEventID(int clientEventID) {
            this.mClientEventID = clientEventID;
        }

        @e(a = "parentID")
        public int getParentID() {
            return this.mParentID;
        }

        public void setParentID(int parentID) {
            this.mParentID = parentID;
        }

        @e(a = "favorite")
        public boolean isFavorite() {
            return mFavorite;
        }

        public void setFavorite(boolean favorite) {
            this.mFavorite = favorite;
        }

        /**
         * Boxes the primitive mVote, so it never returns null; note that the setter is named
         * setVote.
         */
        @e(a = "vote")
        public Boolean isVotedFor() {
            return this.mVote;
        }

        public void setVote(boolean mVote) {
            this.mVote = mVote;
        }

        @e(a = "rating")
        public Integer getRating() {
            return mRating;
        }

        public void setRating(Integer rating) {
            this.mRating = rating;
        }

        @e(a = "parentType")
        public int getParentType() {
            return this.mParentType;
        }

        public void setParentType(int parentType) {
            this.mParentType= parentType;
        }

        @e(a = "review")
        public String getReview() {
            return this.mReview;
        }

        public void setReview(String review) {
            this.mReview = review;
        }
    }    
}
