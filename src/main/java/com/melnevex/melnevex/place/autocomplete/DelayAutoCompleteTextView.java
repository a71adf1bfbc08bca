package com.melnevex.melnevex.place.autocomplete;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

/**
 * AutoCompleteTextView qui permet d'ajouter un délai après chaque
 * rafraichissement du texte.
 */
public class DelayAutoCompleteTextView extends AutoCompleteTextView {


    /**
     * Message de base.
     */
    private static final int MESSAGE_TEXT_CHANGED = 100;

    /**
     * Délai par défaut.
     */
    private static final int DEFAULT_AUTOCOMPLETE_DELAY = 750;

    /**
     * Nombre de caractére minimum pour faire la recherche.
     */
    private static final int THRESHOLD = 3;

    /**
     * Progressbar lors de la récupération des résultats.
     */
    private ProgressBar mLoadingIndicator;

    /**
     * Permet de savoir si on doit faire une recherche.
     */
    private boolean make_search = true;

    /**
     * Délai.
     */
    private int mAutoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;

    /**
     * Gestionnaire de messages.
     */
    private final Handler mHandler = new Handler() {
        // Runs after the delay and passes msg.arg1, which performFiltering never sets, so the
        // parent filter always receives keyCode 0.
        @Override
        public void handleMessage(Message msg) {
            if (mLoadingIndicator != null) {
                mLoadingIndicator.setVisibility(View.VISIBLE);
            }
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    /**
     * Rayon de recherche autour de l'utilisateur en m.
     */
    public static final double RADIUS_SEARCH_IN_METERS = 50000;


    /**
     * Constructeur de la liste.
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Filtering starts only once 3 characters are typed.
        setThreshold(THRESHOLD);
    }

    /**
     * Ajout de l'indicateur de chargement.
     *
     * @param loadingIndicator ProgressBar
     */
    public void setLoadingIndicator(ProgressBar loadingIndicator) {
        mLoadingIndicator = loadingIndicator;
    }

    /**
     * Modification du délai.
     *
     * @param autoCompleteDelay int
     */
    public void setAutoCompleteDelay(int autoCompleteDelay) {
        mAutoCompleteDelay = autoCompleteDelay;
    }

    /**
     * Applique le délai.
     *
     * @param text    CharSequence
     * @param keyCode int
     */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {

        // Each new keystroke cancels the pending search, so only text left unchanged for
        // mAutoCompleteDelay ms (750 by default) is filtered.
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);

        // make_search is false only for the call triggered by setText(String). It is reset to true
        // below, so later edits search again.
        if (make_search) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED,
                    text), mAutoCompleteDelay);
        } else {
            if (mLoadingIndicator != null) {
                mLoadingIndicator.setVisibility(View.GONE);
            }
        }

        make_search = true;
    }

    /**
     * Quand l'auto-complete est terminé.
     *
     * @param count int
     */
    @Override
    public void onFilterComplete(int count) {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.GONE);
        }
        super.onFilterComplete(count);
    }

    /**
     * Modification du texte sans lancer de recherche.
     *
     * @param text String
     */
    public void setText(String text) {
        // Set before super.setText so that the filtering it triggers is skipped.
        make_search = false;
        super.setText(text);
        make_search = true;
    }
}
