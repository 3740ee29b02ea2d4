/*
 * Shows the user's promotion codes in a list, lets them type a new code into a dialog, and offers
 * a share action for their referral code once one is known. onCreate finds the views, builds the
 * adapter and floating button, then creates a PromoPresenter and binds it to this activity as its
 * PromoView. The presenter listens to the subjects exposed through loadPromoCodes and
 * validateClicked. It sends results back through the Func1 callbacks, which append to mPromoList
 * or move the screen between layout states via setState. The subscriptions and the Realm instance
 * opened in bindView stay alive until onDestroy.
 */
package uk.co.beldanor.lib.activities.promos;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.realm.Realm;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.promos.api.PromotionAPI;
import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;
import uk.co.beldanor.lib.common.rx.ui.RxUi;
import uk.co.beldanor.lib.common.subscriptions.SubscriptionUtils;
import uk.co.beldanor.lib.networking.ICabbiServiceProvider;
import uk.co.beldanor.lib.view.DividerItemDecoration;
import uk.co.beldanor.lib.widget.OverlayErrorLayout;

public class PromoActivity extends AmberActivity implements PromoView {

    /**
     * Target size in raw pixels for the scaled invite icon in onCreateOptionsMenu; no density
     * conversion is applied, so the icon's physical size differs between screens of different
     * density.
     */
    private final static int DST_WIDTH = 48;
    private final static int DST_HEIGHT = 48;
    /**
     * Layout states for setState, restricted by PromoCodeLayoutStates; any int without a matching
     * case there makes setState throw.
     */
    private static final int STATE_HAS_CONTENT = 0;
    private static final int STATE_PROGRESS = 1;
    private static final int STATE_ERROR = 2;
    private static final int STATE_NO_ITEMS = 3;
    private static final int STATE_INVALID_VOUCHER = 4;
    private static final int STATE_REFERRAL_RECIEVED = 5;
    private static final int STATE_PROMO_VALIDATED = 6;

    /**
     * Row taps push the tapped PromoViewModel here; as a PublishSubject it delivers only to
     * observers subscribed at the moment of the tap.
     */
    private final PublishSubject<PromoViewModel> mPromoSelectedSubject = PublishSubject.create();
    /**
     * Carries each non-empty code typed in the dialog; the presenter reads it through
     * validateClicked.
     */
    private final PublishSubject<String> mValidateClickedSubject = PublishSubject.create();
    /**
     * Each emission asks the presenter to reload stored promotions, and the payload is always
     * null. A PublishSubject does not replay, so an emission made before the presenter subscribes
     * is lost.
     */
    private final PublishSubject<Void> mLoadLocalPromosSubject = PublishSubject.create();

    private CompositeSubscription mSubscriptions;

    private Realm mRealm;

    private RecyclerView mRvPromos;

    private PromoRecyclerViewAdapter mAdapter;

    private OverlayErrorLayout mErrorLayout;

    private TextInputLayout mPromoCodeWrapper;

    /**
     * Backing list for the adapter, which keeps no copy of its own; every change must be followed
     * by a notify call on the main thread.
     */
    private final List<PromoViewModel> mPromoList = new ArrayList<>();

    private ProgressBar mProgressBar;

    /**
     * Controls the invite item's visibility; it becomes true only in STATE_REFERRAL_RECIEVED and
     * is read each time the options menu is built.
     */
    private boolean mShowShareButton;

    /**
     * Last referral code received from the presenter, inserted into the share text; null until
     * showReferralCode delivers one.
     */
    private String mReferralCode;

    private FloatingActionButton mFab;

    public static void show(Context context) {
        context.startActivity(new Intent(context, PromoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promos);
        // Order matters: views must be found before the adapter and button use them, and bindView
        // comes last because the presenter's callbacks and the retry handler touch mAdapter and
        // the views.
        initViews();
        setupRecyclerView();
        setupDrawer();
        setupFab();
        bindView();
    }

    private void initViews() {
        mRvPromos = findViewById(R.id.rvPromos);
        mProgressBar = findViewById(R.id.progressBar);
        mErrorLayout = findViewById(R.id.errorLayout);
        mFab = findViewById(R.id.fab);
    }

    private void setupFab() {
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promptForPromoCode();
            }
        });
    }

    private void setupDrawer() {
        bootstrapDrawer().setTitle(getString(R.string.activity_promo_codes));
    }

    private void bindView() {
        mSubscriptions = new CompositeSubscription();

        // This Realm is handed to the repository and closed in onDestroy, so it must stay open as
        // long as the presenter's chains run.
        mRealm = Realm.getDefaultInstance();
        final PromoPresenter presenter = new PromoPresenter(
                new PromotionServiceImpl(ICabbiServiceProvider.createService(PromotionAPI.class), Schedulers.io()),
                new PromotionRepositoryImpl(mRealm)
        );
        // The presenter's own composite joins mSubscriptions, so every chain it builds is
        // cancelled together in onDestroy.
        mSubscriptions.add(presenter.bind(this,
                AmberApp.getSettings().getTaxiCompanyId(),
                AmberApp.getSettings().obtainUuid(),
                AmberApp.getSettings().getPhoneNumber()));
        // Tapping the error subtitle empties the list, re-runs the local load and revalidates
        // every stored promotion.
        mSubscriptions.add(mErrorLayout.getSubtitleClicksObservable().subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                mPromoList.clear();
                mAdapter.notifyDataSetChanged();
                mLoadLocalPromosSubject.onNext(null);
            }
        }));

        // Fired only after bind has subscribed to loadPromoCodes; if it were moved earlier, this
        // first load would reach no subscriber and the list would never fill.
        mLoadLocalPromosSubject.onNext(null);
    }

    private void setupRecyclerView() {
        mAdapter = new PromoRecyclerViewAdapter();
        mRvPromos.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRvPromos.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(this, R.drawable.list_divider_mat), true, true));
        mRvPromos.setAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The streams are cancelled first, so no further emission reaches the repository after its
        // Realm is closed.
        SubscriptionUtils.unsubscribe(mSubscriptions);
        mRealm.close();
    }

    @Override
    public void checkPermissions() { }

    @Override
    public void onPermissionDenied(String feature) { }

    @Override
    public Observable<Void> loadPromoCodes() {
        return mLoadLocalPromosSubject.asObservable();
    }

    /**
     * A failure while revalidating stored promotions replaces the list with the error overlay.
     * Compare validateVoucherError, which only shows a dialog for a code the user typed.
     */
    @Override
    public Func1<Observable<FetchingError>, Subscription> validatePromotionsError() {
        return RxUi.ui(new Action1<FetchingError>() {
            @Override
            public void call(FetchingError error) {
                setState(STATE_ERROR);
            }
        }, AndroidSchedulers.mainThread());
    }

    /**
     * Each valid promotion is appended at the end. Only a retry empties mPromoList.
     */
    @Override
    public Func1<Observable<PromoViewModel>, Subscription> showValidPromoCode() {
        return RxUi.ui(new Action1<PromoViewModel>() {
            @Override
            public void call(PromoViewModel promoViewModel) {
                setState(STATE_PROMO_VALIDATED);
                mPromoList.add(promoViewModel);
                mAdapter.notifyDataSetChanged();
            }
        }, AndroidSchedulers.mainThread());
    }

    /**
     * Keeping the code and switching to STATE_REFERRAL_RECIEVED rebuilds the menu so the invite
     * item appears; shareInviteCode later reads the kept code.
     */
    @Override
    public Func1<Observable<String>, Subscription> showReferralCode() {
        return RxUi.ui(new Action1<String>() {
            @Override
            public void call(String referralCode) {
                setState(STATE_REFERRAL_RECIEVED);
                mReferralCode = referralCode;
            }
        }, AndroidSchedulers.mainThread());
    }

    /**
     * The argument is ignored. The dialog is shown and the progress bar hidden, and list and
     * overlay visibility stay as they are.
     */
    @Override
    public Func1<Observable<Promotion>, Subscription> showPromoNotValid() {
        return RxUi.ui(new Action1<Promotion>() {
            @Override
            public void call(Promotion promotion) {
                setError(getString(R.string.promotions_promo_invalid));
                mProgressBar.setVisibility(View.GONE);
            }
        }, AndroidSchedulers.mainThread());
    }

    /**
     * The list received here is always empty, since the presenter only forwards empty lists to
     * this callback.
     */
    @Override
    public Func1<Observable<List<PromoViewModel>>, Subscription> showEmptyPromoCodes() {
        return RxUi.ui(new Action1<List<PromoViewModel>>() {
            @Override
            public void call(List<PromoViewModel> promoViewModels) {
                setState(STATE_NO_ITEMS);
            }
        }, AndroidSchedulers.mainThread());
    }

    /**
     * Used by both validation paths, stored promotions and a typed code; the progress bar appears
     * while the list stays visible.
     */
    @Override
    public Func1<Observable<FetchingStart>, Subscription> validateVoucherStarted() {
        return RxUi.ui(new Action1<FetchingStart>() {
            @Override
            public void call(FetchingStart fetchingStart) {
                setState(STATE_PROGRESS);
            }
        }, AndroidSchedulers.mainThread());
    }

    /**
     * A failed check of a typed code shows the invalid-code dialog and hides the progress bar,
     * leaving the list untouched.
     */
    @Override
    public Func1<Observable<FetchingError>, Subscription> validateVoucherError() {
        return RxUi.ui(new Action1<FetchingError>() {
            @Override
            public void call(FetchingError error) {
                setState(STATE_INVALID_VOUCHER);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<String> validateClicked() {
        return mValidateClickedSubject.asObservable();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.promotional_menu, menu);
        MenuItem item = menu.findItem(R.id.action_invite);
        // Hidden until a referral code has arrived; invalidateOptionsMenu in setState rebuilds the
        // menu and runs this method again.
        item.setVisible(mShowShareButton);

        // The icon must be a BitmapDrawable or this cast throws. It is scaled to 48 by 48 pixels
        // without filtering, then wrapped with DrawableCompat so setTint also works on platform
        // versions without native drawable tinting.
        Bitmap src = ((BitmapDrawable) menu.findItem(R.id.action_invite).getIcon()).getBitmap();
        Bitmap dst = Bitmap.createScaledBitmap(src, DST_WIDTH, DST_HEIGHT, false);
        Drawable wrappedDrawable = DrawableCompat.wrap(new BitmapDrawable(getResources(), dst));
        DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(this, R.color.white));
        item.setIcon(wrappedDrawable);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_invite) {
            shareInviteCode();
        }
        // Returns true for every item, so no selection is passed on to the superclass handler.
        return true;
    }

    @SuppressWarnings("ConstantConditions")
    public void shareInviteCode() {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        // The share text is formatted from the user name, the company name, the store link for
        // this package, mReferralCode and the company name again, in that order. The invite item
        // is only visible once mReferralCode has been set.
        String playStoreLink = getString(R.string.app_store_link, getPackageName());
        String companyName = getString(R.string.company_name);
        String shareBody = getString(R.string.invite_shared, AmberApp.getSettings().getUserName(), companyName, playStoreLink, mReferralCode, companyName);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.free_trip));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        sharingIntent.setType(getString(R.string.intent_text_plain));
        startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.share_invite)));
    }

    void promptForPromoCode() {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle(getString(R.string.enter_promo));

        // Inflating against the decor view with attachToRoot false resolves the root's layout
        // parameters without attaching the view; setView attaches it to the dialog.
        View dialogView = LayoutInflater.from(this).inflate(
                R.layout.dialog_promo_code,
                (ViewGroup) getWindow().getDecorView(),
                false);

        // Replaced on every prompt, so the click handler always reads the wrapper of the dialog
        // now showing.
        mPromoCodeWrapper = dialogView.findViewById(R.id.promo_code_wrapper);
        build.setView(dialogView);

        // Builder button listeners dismiss the dialog after any click. The positive button's real
        // listener is therefore set on the button itself after show, because getButton returns
        // null before then, and this lets empty input keep the dialog open.
        build.setPositiveButton(android.R.string.ok, null);
        build.setNegativeButton(android.R.string.cancel, null);

        final AlertDialog alertDialog = build.create();
        alertDialog.show();
        Button button = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = mPromoCodeWrapper.getEditText();
                // Only an empty string is rejected: a single space, for example, passes and is
                // sent for validation as " ".
                if ((editText != null) && !editText.getText().toString().isEmpty()) {
                    mValidateClickedSubject.onNext(editText.getText().toString());
                    alertDialog.dismiss();
                } else {
                    // Empty input leaves the dialog open and marks the error on both the wrapper
                    // and its EditText.
                    mPromoCodeWrapper.setErrorEnabled(true);
                    mPromoCodeWrapper.setError(getString(R.string.enter_promo));
                    if (mPromoCodeWrapper.getEditText() != null) {
                        mPromoCodeWrapper.getEditText().setError(getString(R.string.enter_promo));
                    }
                }

            }
        });
    }

    /**
     * Shows the message as the title of a one-button dialog whose button only dismisses it.
     */
    private void setError(String error) {
        AlertDialog.Builder build = new AlertDialog.Builder(this).setTitle(error);
        build.setPositiveButton(android.R.string.ok, null);
        AlertDialog alertDialog = build.create();
        alertDialog.show();
    }

    /**
     * Each case changes only the views it names, and every other view keeps its previous state.
     * For example, STATE_PROMO_VALIDATED only hides the progress bar, so the list stays visible as
     * STATE_PROGRESS left it.
     */
    private void setState(@PromoCodeLayoutStates int state) {
        switch (state) {
            case STATE_ERROR:
                mRvPromos.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                // STATE_ERROR hides the title but does not change subtitle visibility.
                mErrorLayout.setTitleVisible(false);
                mErrorLayout.setTitleMessage(R.string.oops_something_went_wrong);
                mErrorLayout.setErrorImage(R.drawable.ic_error_outline);
                break;
            case STATE_NO_ITEMS:
                mProgressBar.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mRvPromos.setVisibility(View.GONE);
                mErrorLayout.setTitleVisible(true);
                // Hiding the subtitle removes the tap target that bindView listens to for a retry,
                // so the empty state offers no retry.
                mErrorLayout.setSubtitleVisible(false);
                mErrorLayout.setErrorImage(R.drawable.ic_promo_sticker);
                break;
            case STATE_HAS_CONTENT:
                mRvPromos.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.GONE);
                break;
            case STATE_PROGRESS:
                mRvPromos.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                mErrorLayout.setVisibility(View.GONE);
                break;
            case STATE_INVALID_VOUCHER:
                setError(getString(R.string.invalid_promo_code));
                mProgressBar.setVisibility(View.GONE);
                break;
            case STATE_REFERRAL_RECIEVED:
                // Only sets the flag; invalidateOptionsMenu causes onCreateOptionsMenu to run
                // again and read it.
                mShowShareButton = true;
                invalidateOptionsMenu();
                break;
            case STATE_PROMO_VALIDATED:
                mProgressBar.setVisibility(View.GONE);
                break;
            default:
                throw new IllegalArgumentException("Illegal argument, use IntDef values.");
        }
    }

    /**
     * SOURCE retention keeps this annotation out of the class file; it only lets lint flag
     * setState calls made with other ints.
     */
    @IntDef({STATE_HAS_CONTENT, STATE_PROGRESS, STATE_ERROR, STATE_NO_ITEMS, STATE_INVALID_VOUCHER, STATE_REFERRAL_RECIEVED, STATE_PROMO_VALIDATED})
    @Retention(RetentionPolicy.SOURCE)
    @interface PromoCodeLayoutStates { }

    /**
     * Adapter that reads mPromoList of the enclosing activity directly for both item count and
     * binding.
     */
    private class PromoRecyclerViewAdapter extends RecyclerView.Adapter<PromoRecyclerViewAdapter.PromoViewHolder> {

        class PromoViewHolder extends RecyclerView.ViewHolder {

            private final ImageView mIvSymbol;
            private final TextView mTvDescription;
            private final TextView mTvCode;
            private final TextView mTvExpiryDate;
            private final View mLayoutAvailablePromo;

            PromoViewHolder(View convertView) {
                super(convertView);
                mIvSymbol = convertView.findViewById(R.id.ivSymbol);
                mTvDescription = convertView.findViewById(R.id.tvTitle);
                mTvCode = convertView.findViewById(R.id.tvCode);
                mTvExpiryDate = convertView.findViewById(R.id.tvExpiryDate);
                mLayoutAvailablePromo = convertView.findViewById(R.id.layoutPromo);
            }
        }

        @Override
        public PromoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promo, parent, false);
            return new PromoViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(PromoViewHolder holder, int position) {
            // A new listener is set on every bind and captures this row's model, so a recycled
            // holder reports the promotion it currently shows.
            final PromoViewModel promo = mPromoList.get(position);

            holder.mLayoutAvailablePromo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPromoSelectedSubject.onNext(promo);
                }
            });

            holder.mTvDescription.setText(promo.getDescription());
            holder.mTvCode.setText(promo.getCode());
            if (promo.getExpiryDate() != null) {
                holder.mTvExpiryDate.setText(getString(R.string.promo_valid_until, promo.getExpiryDate()));
                holder.mTvExpiryDate.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the space of the expiry line when a promotion
                // has no date.
                holder.mTvExpiryDate.setVisibility(View.INVISIBLE);
            }
            // All three discount types use the same icon. Any other value throws, and a null
            // discount type makes the enum switch itself throw a NullPointerException.
            switch (promo.getDiscountType()) {
                case UNIT_OFF:
                    holder.mIvSymbol.setImageResource(R.drawable.ic_gift);
                    break;
                case AMOUNT_OFF:
                    holder.mIvSymbol.setImageResource(R.drawable.ic_gift);
                    break;
                case PERCENT_OFF:
                    holder.mIvSymbol.setImageResource(R.drawable.ic_gift);
                    break;
                default:
                    throw new IllegalArgumentException("Illegal argument, use PromoType values.");
            }
        }

        @Override
        public int getItemCount() {
            return mPromoList.size();
        }


    }
}
