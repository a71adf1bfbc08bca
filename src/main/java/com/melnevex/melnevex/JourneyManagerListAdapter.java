package com.melnevex.melnevex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that allows to manage the display of lists of journeys for Adaptable fragment.
 */
public class JourneyManagerListAdapter extends ArrayAdapter<Item<String, JourneyManager>> implements PinnedSectionListView.PinnedSectionListAdapter {

    /**
     * The activity is kept, not just the Context, because the click handlers call its mode-switch
     * methods and its arrayAdapter.
     */
    protected MapsActivity act;
    protected LayoutInflater mLayoutInflater;
    protected int mResId;

    /**
     * The same layout resource is passed to the superclass and inflated for every row, sections
     * included. getView then shows or hides the section part or the item part.
     */
    public JourneyManagerListAdapter(MapsActivity activity, int resource, List<Item<String, JourneyManager>> objects) {
        super(activity, resource, objects);
        act = activity;
        mResId = resource;
        mLayoutInflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // 1 : section
        return viewType == 1;
    }

    /**
     * Retourne le nombre de type de vues différentes qui sera
     * renvoyé par getItemViewType(). Nous en avons deux :
     * <br/> - une pour les sections
     * <br/> - une pour les éléments
     */
    @Override
    public int getViewTypeCount() {
        // This must stay in step with getItemViewType: ListView requires every returned type to
        // lie in 0 .. getViewTypeCount() - 1.
        return 2;
    }

    /**
     * Retourne le code du type de vue suivant la position de
     * l'item dans la liste.
     */
    @Override
    public int getItemViewType(int position) {
        // getTypeItem() must return 0 (item) or 1 (section). Any other value breaks the ListView
        // recycling contract above.
        return getItem(position).getTypeItem();
    }

    /**
     * Méthode qui sera appelée automatiquement pour remplir la listView
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vHolder;
        if (convertView == null) {
            // With a null root, the layout params of the layout's root element are ignored.
            convertView = mLayoutInflater.inflate(mResId, null);

            vHolder = new ViewHolder();
            vHolder.relativeLayoutSection = (RelativeLayout) convertView.findViewById(R.id.journey_manager_section);
            vHolder.linearLayoutItem = (LinearLayout) convertView.findViewById(R.id.journey_manager_item);

            vHolder.tvTitleSection = (TextView) convertView.findViewById(R.id.journey_manager_title_section);
            vHolder.layoutInfoJourney = (LinearLayout) convertView.findViewById(R.id.journey_manager_info_journey);
            vHolder.layoutInfoRegular = (LinearLayout) convertView.findViewById(R.id.journey_manager_info_regular);
            vHolder.layoutInfoInvit = (LinearLayout) convertView.findViewById(R.id.journey_manager_infos_invit);
            vHolder.igTypeJourney = (ImageView) convertView.findViewById(R.id.journey_manager_type_icon);
            vHolder.tvNextDeparture = (TextView) convertView.findViewById(R.id.journey_manager_next_departure);
            vHolder.tvPeriod = (TextView) convertView.findViewById(R.id.journey_manager_period);
            vHolder.tvDaysSelected = (TextView) convertView.findViewById(R.id.journey_manager_days_selected);
            vHolder.tvTimeDeparture = (TextView) convertView.findViewById(R.id.journey_manager_time_departure);
            vHolder.tvAddress = (TextView) convertView.findViewById(R.id.journey_manager_addresse);

            // The holder rides on the view as its tag, so a recycled row skips the findViewById
            // calls. One holder covers both the section part and the item part.
            convertView.setTag(vHolder);
        } else {
            vHolder = (ViewHolder) convertView.getTag();
        }

        // Suppression des infos des demandes ou réponses d'invitations
        vHolder.layoutInfoInvit.removeAllViews();

        //Récupération de l'item (0 : élément, 1 : section)
        Item<String, JourneyManager> item = getItem(position);
        // The invitation rows are cleared before branching because getViewAcc and
        // getViewWaitingInvit append to layoutInfoInvit. Without that, a recycled row would keep
        // the previous item's rows. An item whose type is neither 0 nor 1 is returned with the
        // recycled view's previous visibility and content.
        if (item.getTypeItem() == 0){
            convertView = getViewItem(position, convertView, parent);
        } else if (item.getTypeItem() == 1){
            convertView = getViewSection(position, convertView, parent);
        }

        // Retourne le layout
        return convertView;
    }

    /**
     * Permet d'afficher un item de la liste
     *
     * @param position : position de l'item dans la liste.
     * @param convertView : zone d'affichage de l'item.
     * @param parent : parent de la vue.
     * @return une vue avec les informations de l'item.
     */
    private View getViewItem(final int position, View convertView, ViewGroup parent) {
        final ViewHolder vHolder = (ViewHolder) convertView.getTag();
        // Both parts are set on every bind because a recycled view may last have shown a section.
        vHolder.relativeLayoutSection.setVisibility(View.GONE);
        vHolder.linearLayoutItem.setVisibility(View.VISIBLE);

        final JourneyManager journeyManager = getItem(position).getObjectItem();

        // Gestion du type de journée (conducteur ou piéton)
        if (journeyManager instanceof JourneyManagerDriver) {
            // Any JourneyManager that is not a JourneyManagerDriver gets the pedestrian colour and
            // icon.
            vHolder.igTypeJourney.setBackgroundColor(getContext().getResources().getColor(R.color.MSTOP_green));
            vHolder.igTypeJourney.setImageResource(R.drawable.menu_conducteur);
        } else {
            vHolder.igTypeJourney.setBackgroundColor(getContext().getResources().getColor(R.color.MSTOP_menublue));
            vHolder.igTypeJourney.setImageResource(R.drawable.menu_pieton);
        }

        // Affichage de l'heure du départ le plus proche
        vHolder.tvNextDeparture.setVisibility(View.VISIBLE);
        // This line uses the real departure date and approximation. The regular block below shows
        // mDepartureDate and mApproximation instead.
        vHolder.tvNextDeparture.setText(displayNextDateDeparture(journeyManager.getRealDepartureDate(),
                journeyManager.getRealApproximation(),
                journeyManager.getCommonRegularJourneyAreRegular()));
        // Mise en évidence de l'heure du départ le plus proche si c'est un départ recommandé
        if (journeyManager.isRecommendedDeparture()) {
            vHolder.tvNextDeparture.setTextColor(getContext().getResources().getColor(R.color.red));
        } else {
            vHolder.tvNextDeparture.setTextColor(getContext().getResources().getColor(R.color.black));
        }

        // Si journée régulière
        if (journeyManager.getCommonRegularJourneyAreRegular()){
            vHolder.layoutInfoRegular.setVisibility(View.VISIBLE);
            // Gray is the default here. HAS_MATCHING and WAITING_MATCH rows override it with black
            // afterwards, so this line must stay before the switch.
            vHolder.tvPeriod.setTextColor(getContext().getResources().getColor(R.color.gray));

            // Affichage de la période (date de début à la date de fin)
            Calendar start = journeyManager.getCommonRegularJourneyStartPeriod();
            Calendar end = journeyManager.getCommonRegularJourneyEndPeriod();
            // Calendar.MONTH is zero-based, so January (0) is shown as 1 after the +1.
            vHolder.tvPeriod.setText(getContext().getString(R.string.journey_manager_date_period,
                    FormatHelper.format0(start.get(Calendar.DAY_OF_MONTH)),
                    FormatHelper.format0(start.get(Calendar.MONTH) + 1), // car le premier mois est 0
                    FormatHelper.format0(start.get(Calendar.YEAR)),
                    FormatHelper.format0(end.get(Calendar.DAY_OF_MONTH)),
                    FormatHelper.format0(end.get(Calendar.MONTH) + 1), // car le premier mois est 0
                    FormatHelper.format0(end.get(Calendar.YEAR))));

            // Affichage des jours pour lesquels le trajet est régulier
            String daysSelectedStr = WeekRegularJourneyHelper.getDaysSelectedToString(getContext(), journeyManager.getCommonRegularJourneyDaysSelected());
            vHolder.tvDaysSelected.setText(daysSelectedStr);

            // Affichage de l'heure de départ du trajet, avec son approximation
            vHolder.tvTimeDeparture.setText(getContext().getString(R.string.time_departure,
                    FormatHelper.format0(journeyManager.mDepartureDate.get(Calendar.HOUR_OF_DAY)),
                    FormatHelper.format0(journeyManager.mDepartureDate.get(Calendar.MINUTE)),
                    FormatHelper.formatAppro(getContext(), journeyManager.mApproximation)));
        } else {
            vHolder.layoutInfoRegular.setVisibility(View.GONE);
        }

        String address = String.format(act.getResources().getString(R.string.journey_manager_address),
                                       journeyManager.start_zipcode, journeyManager.end_zipcode);
        vHolder.tvAddress.setText(address);

        // Everything above is the common binding. The per-list handlers run last so they can
        // override it and attach the click listener. mTypeList must not be null, since switching
        // on a null enum throws NullPointerException.
        switch (journeyManager.mTypeList) {
            case ACCEPTED:
                convertView = getViewAcc(position, convertView, parent);
                break;
            case WAITING_INVIT:
                convertView = getViewWaitingInvit(position, convertView, parent);
                break;
            case HAS_MATCHING:
                convertView = getViewHasMatching(position, convertView, parent);
                break;
            case WAITING_MATCH:
                convertView = getViewWaitingMatch(position, convertView, parent);
                break;
        }

        return convertView;
    }

    /**
     * Section headers only change visibility, text style and title. No click listener is set here.
     */
    private View getViewSection(int position, View convertView, ViewGroup parent) {
        final ViewHolder vHolder = (ViewHolder) convertView.getTag();
        vHolder.relativeLayoutSection.setVisibility(View.VISIBLE);
        vHolder.linearLayoutItem.setVisibility(View.GONE);

        Item<String, JourneyManager> item = getItem(position);
        if (item.mImportant) {
            // mImportant picks between two text styles. Both branches set a style, so a recycled
            // header never keeps the previous one.
            vHolder.tvTitleSection.setTextAppearance(getContext(), R.style.SectionJourneyPlanned_Important);
        } else {
            vHolder.tvTitleSection.setTextAppearance(getContext(), R.style.SectionJourneyPlanned_NoImportant);
        }
        vHolder.tvTitleSection.setText(item.getSection());

        return convertView;
    }

    /**
     * This binds an ACCEPTED journey. A tap aligns the user's mode, opens the navigation state and
     * loads the journey. The partners are listed without any status text.
     */
    public View getViewAcc(int position, View convertView, ViewGroup parent) {
        final ViewHolder vHolder = (ViewHolder) convertView.getTag();

        final JourneyManager journeyManager = getItem(position).getObjectItem();
        final JourneyManager journeyManager_f = journeyManager;

        // Lorsque l'on selectionne un engistrement
        vHolder.layoutInfoJourney.setOnClickListener(new View.OnClickListener() {
            // Order matters: the mode is aligned first, then the submenu state is reverted and
            // changed, and only then is the current handler loaded. Loading before changeState
            // would hand the journey to the previous handler.
            @Override
            public void onClick(View view) {
                // On vérifie si le mode n'a pas besoin d'être changé
                if (User.getInstance().getMode() == User.Mode.DRIVER && journeyManager_f.mTypeJourney == JourneyManager.TypeJourney.PEDESTRIAN) {
                    act.validate_pedestrian_mode();
                } else if (User.getInstance().getMode() == User.Mode.PEDESTRIAN && journeyManager_f.mTypeJourney == JourneyManager.TypeJourney.DRIVER) {
                    act.validate_driver_mode();
                }

                // Modification du sous-menu
                act.arrayAdapter.revertState(); // On revient dans l'état précédent
                // loadJourneyManager below casts whatever handler is current after this change to
                // ContextHandlerAddressable. That handler must therefore implement it. If
                // mTypeJourney is neither value, only revertState applies.
                if (journeyManager_f.mTypeJourney == JourneyManager.TypeJourney.PEDESTRIAN) {
                    act.arrayAdapter.changeState(SubmenuAdapter.State.PEDESTRIAN_NAVIGATION);
                } if (journeyManager_f.mTypeJourney == JourneyManager.TypeJourney.DRIVER) {
                    act.arrayAdapter.changeState(SubmenuAdapter.State.DRIVER_NAVIGATION);
                }

                // Chargement des informations
                ((ContextHandlerAddressable)act.arrayAdapter.getCurrentContextHandler()).loadJourneyManager(act, journeyManager_f);

                // Ferme la liste
                MapsHelper.toggleDisplayJourneys(false, act, true);
            }
        });

        // Affichage des microstopers / du conducteur avec lesquels on a une invitations acceptées
        if (journeyManager.mTypeJourney == JourneyManager.TypeJourney.DRIVER) {
            // The cast relies on mTypeJourney matching the subclass. A DRIVER journey that is not
            // a JourneyManagerDriver throws ClassCastException.
            JourneyManagerDriver journeyManagerDriver = (JourneyManagerDriver) journeyManager;
            for (int i=0; i<journeyManagerDriver.microstopersSize(); ++i) {
                View view = generateViewForMicrostopers(journeyManagerDriver.getMicrostoper(i));
                // The status is hidden because an accepted invitation needs no status label.
                view.findViewById(R.id.item_journey_invit_status).setVisibility(View.GONE);
                vHolder.layoutInfoInvit.addView(view);
            }
        } if (journeyManager.mTypeJourney == JourneyManager.TypeJourney.PEDESTRIAN) {
            JourneyManagerPedestrian journeyManagerPedestrian = (JourneyManagerPedestrian) journeyManager;
            View view = generateViewForDriver(journeyManagerPedestrian);
            view.findViewById(R.id.item_journey_invit_status).setVisibility(View.GONE);
            vHolder.layoutInfoInvit.addView(view);
        }

        return convertView;
    }

    /**
     * This binds a journey with pending invitations. A pedestrian goes to PEDESTRIAN_WAITING,
     * while a driver goes straight to DRIVER_NAVIGATION.
     */
    public View getViewWaitingInvit(int position, View convertView, ViewGroup parent) {
        final ViewHolder vHolder = (ViewHolder) convertView.getTag();

        final JourneyManager journeyManager = getItem(position).getObjectItem();
        final JourneyManager journeyManager_f = journeyManager;

        // Lorsque l'on selectionne un engistrement
        vHolder.layoutInfoJourney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On vérifie si le mode n'a pas besoin d'être changé
                if (User.getInstance().getMode() == User.Mode.DRIVER && journeyManager_f.mTypeJourney == JourneyManager.TypeJourney.PEDESTRIAN) {
                    act.validate_pedestrian_mode();
                } else if (User.getInstance().getMode() == User.Mode.PEDESTRIAN && journeyManager_f.mTypeJourney == JourneyManager.TypeJourney.DRIVER) {
                    act.validate_driver_mode();
                }

                // Modification du sous-menu
                act.arrayAdapter.revertState(); // On revient dans l'état précédent
                if (journeyManager_f.mTypeJourney == JourneyManager.TypeJourney.PEDESTRIAN) {
                    act.arrayAdapter.changeState(SubmenuAdapter.State.PEDESTRIAN_WAITING);
                } if (journeyManager_f.mTypeJourney == JourneyManager.TypeJourney.DRIVER) {
                    act.arrayAdapter.changeState(SubmenuAdapter.State.DRIVER_NAVIGATION); // Et on met directement un driver_navigation pour la route !
                }

                // Chargement des informations
                ((ContextHandlerAddressable)act.arrayAdapter.getCurrentContextHandler()).loadJourneyManager(act, journeyManager_f);

                // Ferme la liste
                MapsHelper.toggleDisplayJourneys(false, act, true);
            }
        });

        // Affichage des microstopers / du conducteur avec lesquels une invitation est en attente
        if (journeyManager.mTypeJourney == JourneyManager.TypeJourney.DRIVER) {
            JourneyManagerDriver journeyManagerDriver = (JourneyManagerDriver) journeyManager;
            for (int i=0; i<journeyManagerDriver.pedestrianInvitsSize(); ++i) {
                // The driver sees each pedestrian invitation as waiting for the driver's own
                // response.
                View view = generateViewForMicrostopers(journeyManagerDriver.getPedestrianInvit(i));
                TextView textViewStatusInvit = (TextView) view.findViewById(R.id.item_journey_invit_status);
                textViewStatusInvit.setText(R.string.journey_manager_waiting_me_response);
                textViewStatusInvit.setVisibility(View.VISIBLE);
                vHolder.layoutInfoInvit.addView(view);
            }
        } if (journeyManager.mTypeJourney == JourneyManager.TypeJourney.PEDESTRIAN) {
            JourneyManagerPedestrian journeyManagerPedestrian = (JourneyManagerPedestrian) journeyManager;
            // The pedestrian sees the single driver as still having to accept.
            View view = generateViewForDriver(journeyManagerPedestrian);
            TextView textViewStatusInvit = (TextView) view.findViewById(R.id.item_journey_invit_status);
            textViewStatusInvit.setText(R.string.journey_manager_waiting_accept);
            textViewStatusInvit.setVisibility(View.VISIBLE);
            vHolder.layoutInfoInvit.addView(view);
        }

        return convertView;
    }

    /**
     * Unlike the other handlers, a tap here only switches a driver-mode user to pedestrian mode,
     * and only a pedestrian journey changes the submenu state.
     */
    public View getViewHasMatching(int position, View convertView, ViewGroup parent) {
        final ViewHolder vHolder = (ViewHolder) convertView.getTag();
        final JourneyManager journeyManager_f = getItem(position).getObjectItem();

        // This overrides the gray period colour set in getViewItem.
        vHolder.tvPeriod.setTextColor(getContext().getResources().getColor(R.color.black));

        // Pour un trajet régulier, on masque le prochain départ
        if (journeyManager_f.getCommonRegularJourneyAreRegular()) {
            vHolder.tvNextDeparture.setVisibility(View.GONE);
        }

        // Lorsque l'on selectionne un engistrement
        vHolder.layoutInfoJourney.setOnClickListener(new View.OnClickListener() {
            // When the current handler is a ContextHandlerPedestrianWaiting already showing this
            // id, nothing is reverted or reloaded and the list just closes.
            @Override
            public void onClick(View view) {
                // On vérifie si le mode n'a pas besoin d'être changé
                if (User.getInstance().getMode() == User.Mode.DRIVER && journeyManager_f.mTypeJourney == JourneyManager.TypeJourney.PEDESTRIAN) {
                    act.validate_pedestrian_mode();
                }

                // Si l'on n'affiche pas déjà ce trajet, on change d'état
                if (!(act.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerPedestrianWaiting) ||
                        (act.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerPedestrianWaiting && ((ContextHandlerPedestrianWaiting)act.arrayAdapter.getCurrentContextHandler()).mJourneyManager.id != journeyManager_f.id)) {
                    // Modification du sous-menu
                    act.arrayAdapter.revertState(); // On revient dans l'état précédent
                    if (journeyManager_f.mTypeJourney == JourneyManager.TypeJourney.PEDESTRIAN) {
                        act.arrayAdapter.changeState(SubmenuAdapter.State.PEDESTRIAN_WAITING);
                    }

                    // Chargement des informations
                    ((ContextHandlerAddressable)act.arrayAdapter.getCurrentContextHandler()).loadJourneyManager(act, journeyManager_f);
                }

                // Ferme la liste
                MapsHelper.toggleDisplayJourneys(false, act, true);
            }
        });

        return convertView;
    }

    /**
     * Same guard as getViewHasMatching, with two differences: the mode can switch both ways, and
     * loadJourneyManager always runs, even when the journey is already shown.
     */
    public View getViewWaitingMatch(int position, View convertView, ViewGroup parent) {
        final ViewHolder vHolder = (ViewHolder) convertView.getTag();
        final JourneyManager journeyManager_f = getItem(position).getObjectItem();

        vHolder.tvPeriod.setTextColor(getContext().getResources().getColor(R.color.black));

        // Pour un trajet régulier, on masque le prochain départ
        if (journeyManager_f.getCommonRegularJourneyAreRegular()) {
            vHolder.tvNextDeparture.setVisibility(View.GONE);
        }

        // Lorsque l'on selectionne un engistrement
        vHolder.layoutInfoJourney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On vérifie si le mode n'a pas besoin d'être changé
                if (User.getInstance().getMode() == User.Mode.DRIVER && journeyManager_f.mTypeJourney == JourneyManager.TypeJourney.PEDESTRIAN) {
                    act.validate_pedestrian_mode();
                } else if (User.getInstance().getMode() == User.Mode.PEDESTRIAN && journeyManager_f.mTypeJourney == JourneyManager.TypeJourney.DRIVER) {
                    act.validate_driver_mode();
                }

                // Si l'on n'affiche pas déjà ce trajet, on change d'état
                if (!(act.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerPedestrianWaiting) ||
                        (act.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerPedestrianWaiting && ((ContextHandlerPedestrianWaiting)act.arrayAdapter.getCurrentContextHandler()).mJourneyManager.id != journeyManager_f.id)) {
                    // Modification du sous-menu
                    act.arrayAdapter.revertState(); // On revient dans l'état précédent
                    if (journeyManager_f.mTypeJourney == JourneyManager.TypeJourney.PEDESTRIAN) {
                        act.arrayAdapter.changeState(SubmenuAdapter.State.PEDESTRIAN_WAITING);
                    }
                }

                // Ici ! Si c'est un conducteur, on change directement pour le router !
                if (journeyManager_f.mTypeJourney == JourneyManager.TypeJourney.DRIVER) {
                    // This sits outside the guard, so a driver journey always ends in
                    // DRIVER_NAVIGATION before the load below.
                    act.arrayAdapter.changeState(SubmenuAdapter.State.DRIVER_NAVIGATION);
                }

                // Chargement des informations
                ((ContextHandlerAddressable)act.arrayAdapter.getCurrentContextHandler()).loadJourneyManager(act, journeyManager_f);

                // Ferme la liste
                MapsHelper.toggleDisplayJourneys(false, act, true);
            }
        });

        return convertView;
    }

    /**
     * This builds the next-departure label. Today's departures omit the date, and regular journeys
     * are wrapped in a further string. Both values compare in the default time zone.
     */
    private String displayNextDateDeparture(Calendar cal, int approximation, boolean isRegular) {
        // Date actuelle de l'utilisateur.
        Calendar today = Calendar.getInstance();

        // Permet d'éviter l'oublie d'une date.
        if (cal == null){
            // A missing date falls back to now, so the label shows today's date and time rather
            // than throwing.
            cal = Calendar.getInstance();
        }

        // On récupère le texte de l'approximation.
        String approx = FormatHelper.formatAppro(getContext(), approximation);

        String date;

        // S'il s'agit d'un départ aujourd'hui
        if (today.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
            today.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) {

            // On ne met pas la date
            date = getContext().getString(R.string.date_departure_today,
                    FormatHelper.format0(cal.get(Calendar.HOUR_OF_DAY)),
                    FormatHelper.format0(cal.get(Calendar.MINUTE)),
                    approx);

        // Sinon, on a besoin de la date
        } else {
            // The year and the day of year are both compared above, so the same day in another
            // year still shows the full date.
            date = getContext().getString(R.string.date_departure,
                    FormatHelper.format0(cal.get(Calendar.DAY_OF_MONTH)),
                    FormatHelper.format0(cal.get(Calendar.MONTH) + 1), // car le premier mois est 0
                    FormatHelper.format0(cal.get(Calendar.YEAR)),
                    FormatHelper.format0(cal.get(Calendar.HOUR_OF_DAY)),
                    FormatHelper.format0(cal.get(Calendar.MINUTE)), approx);
        }

        // Si c'est un trajet régulier
        if (isRegular) {
            // The already formatted date is passed as the single argument of the wrapping string.
            date = getContext().getString(R.string.journey_manager_next_departure, date);
        }

        return date;
    }

    /**
     * Permet la création d'une vue, à placer dans la zone des invitations de l'item,
     * pour les microstopers avec lesquels on est en invitation
     *
     * @param microstoper pour remplir les informations.
     * @return la vue
     */
    private View generateViewForMicrostopers(Microstoper microstoper) {
        // A fresh row is inflated on every call. getView clears layoutInfoInvit before adding
        // these rows, so they are never reused.
        View view = mLayoutInflater.inflate(R.layout.item_journey_invit, null);

        // Photo de profil
        // On charge la photo
        String pedestrian_photo = microstoper.getPhoto();
        // The literal text "null" counts as missing, just like a null reference.
        if (pedestrian_photo != null && !pedestrian_photo.equals("null")) {
            ImageView imageViewChat = (ImageView) view.findViewById(R.id.item_journey_invit_photo);
            imageViewChat.setImageBitmap(ImageHelper.stringToBitmap(pedestrian_photo));
        } else {
            // Photo par défaut selon le genre
            int photoDefault = R.drawable.male;
            // Only gender 2 maps to the female picture. 0 and every other value fall back to male.
            switch(microstoper.getGender()){
                case 2:
                    photoDefault = R.drawable.female;
                    break;

                case 0:
                default:
                    photoDefault = R.drawable.male;
                    break;
            }

            ImageView imageViewChat = (ImageView) view.findViewById(R.id.item_journey_invit_photo);
            imageViewChat.setImageResource(photoDefault);
        }

        // Nom user
        TextView textViewNameUser = (TextView) view.findViewById(R.id.item_journey_invit_name);
        textViewNameUser.setText(microstoper.getFullName());

        // Mode
        TextView textViewMode = (TextView) view.findViewById(R.id.item_journey_invit_user_mode);
        // The label is always pedestrian, because this row is used for the passengers of a driver
        // journey.
        textViewMode.setText(R.string.pedestrian);

        // Communauté
        try {
            JSONArray jsonArray = microstoper.getCommonCommunities();
            TextView textViewComm = (TextView) view.findViewById(R.id.item_journey_invit_community);
            // The label is hidden first so it stays hidden when there are no common communities or
            // neither key is present.
            textViewComm.setVisibility(View.GONE); // on cache pour un premier temps

            if (jsonArray != null && jsonArray.length() > 0) {
                JSONObject community = jsonArray.getJSONObject(0); // premier élément seulement

                // small_name is preferred over name. Only the first common community is shown.
                if (community.has("small_name")) {
                    TextView textViewCommunity = (TextView) view.findViewById(R.id.item_journey_invit_community);
                    textViewCommunity.setText(community.getString("small_name"));
                    textViewComm.setVisibility(View.VISIBLE);
                } else if (community.has("name")) {
                    TextView textViewCommunity = (TextView) view.findViewById(R.id.item_journey_invit_community);
                    textViewCommunity.setText(community.getString("name"));
                    textViewComm.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException e) {
            // On JSONException the row is still returned, with the community label hidden unless
            // it had already been shown.
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Permet la création d'une vue, à placer dans la zone des invitations de l'item,
     * pour le conducteur du trajet
     *
     * @param journeyManagerPedestrian pour remplir les informations.
     * @return la vue
     */
    private View generateViewForDriver(JourneyManagerPedestrian journeyManagerPedestrian) {
        // The driver's details are read from the pedestrian journey itself, not from a separate
        // driver object.
        View view = mLayoutInflater.inflate(R.layout.item_journey_invit, null);

        // Photo de profil
        // On charge la photo
        String driver_photo = journeyManagerPedestrian.getPhoto();
        if (driver_photo != null && !driver_photo.equals("null")) {
            ImageView imageViewChat = (ImageView) view.findViewById(R.id.item_journey_invit_photo);
            imageViewChat.setImageBitmap(ImageHelper.stringToBitmap(driver_photo));
        } else {
            // Photo par défaut selon le genre
            int photoDefault = R.drawable.male;
            switch(journeyManagerPedestrian.getGender()){
                case 2:
                    photoDefault = R.drawable.female;
                    break;

                case 0:
                default:
                    photoDefault = R.drawable.male;
                    break;
            }

            ImageView imageViewChat = (ImageView) view.findViewById(R.id.item_journey_invit_photo);
            imageViewChat.setImageResource(photoDefault);
        }

        // Nom user
        TextView textViewNameUser = (TextView) view.findViewById(R.id.item_journey_invit_name);
        textViewNameUser.setText(journeyManagerPedestrian.getFullName());

        // Mode
        TextView textViewMode = (TextView) view.findViewById(R.id.item_journey_invit_user_mode);
        // The label is always driver, mirroring the pedestrian label in
        // generateViewForMicrostopers.
        textViewMode.setText(R.string.driver);

        // Communauté
        try {
            JSONArray jsonArray = journeyManagerPedestrian.getCommonCommunities();
            TextView textViewComm = (TextView) view.findViewById(R.id.item_journey_invit_community);
            textViewComm.setVisibility(View.GONE); // on cache pour un premier temps

            if (jsonArray != null && jsonArray.length() > 0) {
                JSONObject community = jsonArray.getJSONObject(0); // premier élément seulement

                if (community.has("small_name")) {
                    TextView textViewCommunity = (TextView) view.findViewById(R.id.item_journey_invit_community);
                    textViewCommunity.setText(community.getString("small_name"));
                    textViewComm.setVisibility(View.VISIBLE);
                } else if (community.has("name")) {
                    TextView textViewCommunity = (TextView) view.findViewById(R.id.item_journey_invit_community);
                    textViewCommunity.setText(community.getString("name"));
                    textViewComm.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * These hold the findViewById results for one inflated row of mResId. Both the section fields
     * and the item fields are filled for every row.
     */
    class ViewHolder {
        RelativeLayout relativeLayoutSection;
        LinearLayout linearLayoutItem;
        TextView tvTitleSection;

        LinearLayout layoutInfoJourney;
        LinearLayout layoutInfoRegular;
        LinearLayout layoutInfoInvit;
        ImageView igTypeJourney;
        TextView tvNextDeparture;
        TextView tvPeriod;
        TextView tvDaysSelected;
        TextView tvTimeDeparture;
        TextView tvAddress;
    }
}
