/*
 * Reads business accounts and account users from a Realm that the caller supplies, and asks the
 * server to validate an account user's password through Retrofit. The lookups run on the calling
 * thread against that Realm, so they must run on the thread that opened it. validateAccountUser
 * enqueues a form-encoded POST and re-posts both the response and the failure onto the main looper
 * before passing them to the caller's callback.
 */
package uk.co.beldanor.lib.networking.accounts;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

import io.realm.Realm;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import uk.co.beldanor.lib.db.account_models.Account;
import uk.co.beldanor.lib.db.account_models.AccountUser;
import uk.co.beldanor.lib.db.account_models.AccountUserResponse;
import uk.co.beldanor.lib.networking.ICabbiServiceProvider;

/**
 * The business accounts kept in Realm, and the server's check of an account user's password.
 */
public class BusinessAccountsRepository {

    /**
     * The caller owns this Realm; the repository never closes it.
     */
    public Realm realm;

    /**
     * Retrofit builds the call from these annotations: a POST to a path relative to the service's
     * base URL, with the three arguments sent as form fields named accountId, userId and password.
     */
    interface AccountsApi {
        @FormUrlEncoded
        @POST("private/mobileapp/accountuser")
        Call<AccountUserResponse> validateAccountUser(@Field("accountId") String accountId,
                                                      @Field("userId") String userId,
                                                      @Field("password") String password);
    }

    public BusinessAccountsRepository(Realm realm) {
        this.realm = realm;
    }

    /** All stored accounts; empty when there are none. */
    public List<Account> findAccounts() {
        // The RealmResults returned are live and tied to this Realm instance.
        return realm.where(Account.class).findAll();
    }

    public AccountUser findUserById(String userId) {
        // Matches on the stored field "user_id" and returns null when no user matches.
        return realm.where(AccountUser.class).equalTo("user_id", userId).findFirst();
    }

    /**
     * Asks the server whether the account has that user with that password. The callback runs on
     * the main thread; a refused password arrives as an unsuccessful response.
     */
    public void validateAccountUser(String accountId, String userId, String password, final Callback<AccountUserResponse> callback) {
        // The Handler is bound to the main looper whatever thread calls this method, so the
        // callback always runs on the main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        ICabbiServiceProvider.createService(AccountsApi.class).validateAccountUser(accountId, userId, password)
                .enqueue(new Callback<AccountUserResponse>() {
                    @Override
                    public void onResponse(final Call<AccountUserResponse> call, final Response<AccountUserResponse> response) {
                        // Posting here makes delivery independent of the thread that Retrofit
                        // calls back on.
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(call, response);
                            }
                        });
                    }

                    @Override
                    public void onFailure(final Call<AccountUserResponse> call, final Throwable t) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                // Network errors and failures to convert the body arrive here and
                                // not in onResponse.
                                callback.onFailure(call, t);
                            }
                        });
                    }
                });
    }
}
