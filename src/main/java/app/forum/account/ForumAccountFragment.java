/*
 * Shows two card lists for one forum module: an account card whose rows depend on sign-in state
 * and the module's feature flags, and a forum card with people and statistics links. onCreate
 * takes the application context and turns on the options menu. onActivityCreated then reads the
 * module id, looks up the module, hides both card views and starts LoadAccountTask. That task
 * loads forum info and the user in the background, signing in with stored credentials when needed.
 * On the UI thread it then builds fresh cards, shows them, rebuilds the options menu and fades out
 * the progress bar. Row clicks start activities chosen by each row's action string, and the search
 * view opens a search activity for the typed query.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.ys.solutions.R;

import app.feed.tools.BackgroundTask;
import app.feed.tools.MenuItemTinter;
import app.feed.util.AppLog;
import app.forum.model.entity.ForumModule;
import app.forum.util.ColorUtils;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener
{
	/**
	 * Set in onCreate, which runs before onActivityCreated and onCreateView, so both can rely on
	 * it.
	 */
	public ApplicationContext appContext;
	/**
	 * Read from the "ARG_MODULE_ID" argument and passed as the same extra to every activity this
	 * fragment starts, and to the forum manager calls.
	 */
	public long moduleId;
	public CardViewNative accountCard;
	public CardViewNative forumCard;
	/**
	 * Module state for moduleId: its sign-in state and feature flags decide which rows and menu
	 * items appear; LoadAccountTask fills forumInfo and user, and sign-out sets user to null.
	 */
	public ForumModule account;
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why onQueryTextSubmit checks it before
	 * collapsing.
	 */
	public MenuItem searchItem = null;
	public SearchView searchView;
	/**
	 * Most recently started load; the refresh item reads its status so that it does not start a
	 * second load while one is running.
	 */
	public LoadAccountTask loadTask;

	@Override
	public void onActivityCreated(Bundle savedState)
	{
		super.onActivityCreated(savedState);
		// Bundle.getLong returns 0 when the key is absent, so a fragment created without this
		// argument looks up module 0.
		moduleId = getArguments().getLong("ARG_MODULE_ID");
		account = appContext.forumManager.getForum(moduleId);
		// Both card views are looked up through the activity, so the fragment's layout must
		// already be attached to it; they stay hidden until the first load completes.
		accountCard = getActivity().findViewById(R.id.card_account);
		accountCard.setVisibility(View.GONE);
		forumCard = getActivity().findViewById(R.id.card_forum);
		forumCard.setVisibility(View.GONE);
		loadTask = new LoadAccountTask();
		loadTask.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 111 reloads; unlike the refresh item, this starts a new task without
		// checking the previous one's status. The sign-in and sign-up rows use codes 3 and 7,
		// which this check does not match.
		if (requestCode == 111)
		{
			loadTask = new LoadAccountTask();
			loadTask.execute();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called.
		this.setHasOptionsMenu(true);
		// The cast requires the application object to be an ApplicationContext.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_browse_option_menu, menu);
		try
		{
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			searchItem = menu.findItem(R.id.menu_search);

			// Search is offered only when guests may search or the user is signed in, and only
			// inside MainActivity. The refresh icon is tinted only in this branch. Any exception
			// while configuring is caught and logged, leaving the items as the inflated menu
			// defines them. The menu is rebuilt after each load, so this runs again once account
			// state changes.
			if ((account.isGuestSearchEnabled() || account.isSignedIn()) && getActivity() instanceof MainActivity)
			{
				searchItem.setVisible(true);
				searchView = (SearchView) searchItem.getActionView();
				setupSearchView();

				// white icons when the action bar wants a white foreground
				if (ColorUtils.getForegroundColor(appContext.themeManager.getActiveTheme().ActionBarBgColor) == Color.WHITE)
				{
					refreshItem.setIcon(R.drawable.refresh);
					MenuItemTinter.tint(appContext, refreshItem, R.color.white);
					searchItem.setIcon(R.drawable.magnify);
					MenuItemTinter.tint(appContext, searchItem, R.color.white);
				}
				else
				{
					refreshItem.setIcon(R.drawable.refresh);
					MenuItemTinter.tint(appContext, refreshItem, R.color.grey600);
					searchItem.setIcon(R.drawable.magnify);
					MenuItemTinter.tint(appContext, searchItem, R.color.grey600);
				}
			}
			else
				searchItem.setVisible(false);

		}
		catch (Exception ex)
		{
			AppLog.error(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflates with a null parent, so the layout root's layout attributes are not resolved
		// against a container.
		if (appContext.themeManager.isDark())
			return inflater.inflate(R.layout.forum_account_dark, null);
		else
			return inflater.inflate(R.layout.forum_account_light, null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{		
		if (menuItem.getItemId() == R.id.menu_refresh)
		{
			// A new load starts only if none has been created or the last one has finished; a tap
			// during a running load is ignored.
			if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
			{
				loadTask = new LoadAccountTask();
				loadTask.execute();
			}
		}
		// Returns the superclass result, so the refresh item is not reported as consumed here.
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		setMenuVisibility(true);
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Returning false leaves the SearchView to handle text changes itself.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		// The query is handed off to a separate search activity together with the module id;
		// nothing is searched inside this fragment.
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(intent);
		// Collapses the expanded search field so the action bar returns to its icon after a search
		// is started.
		if (searchItem != null && searchItem.isActionViewExpanded())
			searchItem.collapseActionView();
		// Returning true marks the submit as handled, so SearchView does not also run its default
		// submit action.
		return true;
	}

	@Override
	public boolean onClose()
	{
		// Returning false keeps SearchView's default close behaviour of clearing the field and
		// iconifying it.
		return false;
	}

	/**
	 * Runs the fade-out animation, and HideProgressListener sets the bar to GONE when the fade
	 * ends. If the view is already gone, it does nothing.
	 */
	public final void fadeOutProgress()
	{
		try
		{
			if (getView() != null)
			{
				ProgressBar progress = getView().findViewById(R.id.progress);
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				animation.setAnimationListener(new HideProgressListener(progress));
				progress.startAnimation(animation);
			}
		}
		catch (Exception e)
		{
			AppLog.error(e);
		}
	}

	/**
	 * Has no getView() null check; if the view is gone, the resulting exception is caught and
	 * logged.
	 */
	public final void setProgressVisible()
	{
		try
		{
			ProgressBar progress = getView().findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);
		}
		catch (Exception ex)
		{
			AppLog.error(ex);
		}
	}

	/**
	 * Needs searchView to be assigned first, as onCreateOptionsMenu does. The searchable info
	 * comes from the host activity's component, and both query and close events are routed back to
	 * this fragment.
	 */
	public final void setupSearchView()
	{
		try
		{
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(R.string.search));
			SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
			if (searchManager != null)
			{
				SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(info);
			}
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		}
		catch (Exception ex)
		{
			AppLog.error(ex);
		}
	}

	/**
	 * Account actions card. Its rows are computed from account at init() time, so LoadAccountTask
	 * builds a new card on every load rather than updating an existing one.
	 */
	public class AccountLinksCard extends CardWithList
	{
		public List<ListObject> items;

		public AccountLinksCard(Context context)
		{
			super(context);
		}

		/**
		 * Deliberately empty; all content comes from initCardHeader and initChildren.
		 */
		@Override
		public void initCard()
		{
		}

		@Override
		public int getChildLayoutId()
		{
			// Both cards use the same theme-specific row layout, which setupChildView expects to
			// contain row_label, row_value and icon.
			if (appContext.themeManager.isDark())
				return R.layout.forum_account_cardwithlist_item_dark;
			else
				return R.layout.forum_account_cardwithlist_item_light;
		}

		@Override
		public CardHeader initCardHeader()
		{
			AccountHeaderCard header = new AccountHeaderCard(getContext());
			// A user name and avatar are shown only when signed in with a non-empty user name.
			// Otherwise avatarUrl stays null, and the header falls back to the default avatar.
			if (account.isSignedIn() && !TextUtils.isEmpty(account.user.userName))
			{
				header.setTitle(account.user.userName);
				header.avatarUrl = account.user.avatarUrl;
			}
			else
			{
				header.setTitle(getString(R.string.account));
			}

			return header;
		}

		@Override
		public List<ListObject> initChildren()
		{
			// Builds the list anew on each call, in a fixed order: sign in, sign up, messages,
			// conversations, profile, sign out. For example, signed out with sign-up enabled gives
			// SIGNIN then SIGNUP. Signed in with messages on and conversations off gives MESSAGE,
			// PROFILE, SIGNOUT.
			items = new ArrayList<>();

			if (!account.isSignedIn())
			{
				AccountLinkItem signin = new AccountLinkItem(this);
				signin.title = getString(R.string.sign_in);
				signin.action = "SIGNIN";
				signin.iconRes = R.drawable.account_outline;
				items.add(signin);
			}

			if (!account.isSignedIn() && account.isSignUpEnabled())
			{
				AccountLinkItem signup = new AccountLinkItem(this);
				signup.title = getString(R.string.sign_up);
				signup.action = "SIGNUP";
				signup.iconRes = R.drawable.account_outline;
				items.add(signup);
			}

			if (account.isSignedIn() && account.isMessageEnabled())
			{
				AccountLinkItem message = new AccountLinkItem(this);
				message.title = getString(R.string.messages);
				message.action = "MESSAGE";
				message.iconRes = R.drawable.message_text_outline;
				items.add(message);
			}

			if (account.isSignedIn() && account.isConversationEnabled())
			{
				AccountLinkItem conversation = new AccountLinkItem(this);
				conversation.title = getString(R.string.conversations);
				conversation.action = "CONVERSATION";
				conversation.iconRes = R.drawable.message_text_outline;
				items.add(conversation);
			}

			if (account.isSignedIn())
			{
				AccountLinkItem profile = new AccountLinkItem(this);
				profile.title = getString(R.string.profile);
				profile.action = "PROFILE";
				profile.iconRes = R.drawable.account_outline;
				items.add(profile);
			}

			if (account.isSignedIn())
			{
				AccountLinkItem signout = new AccountLinkItem(this);
				signout.title = getString(R.string.sign_out);
				signout.action = "SIGNOUT";
				signout.iconRes = R.drawable.logout_variant;
				items.add(signout);
			}

			return items;
		}

		@Override
		public View setupChildView(int index, ListObject object, View view, ViewGroup parent)
		{
			// The row view is used as given. It must come from the layout returned by
			// getChildLayoutId(), which holds row_label, row_value and icon.
			final AccountLinkItem item = (AccountLinkItem) object;
			TextView labelTextView = view.findViewById(R.id.row_label);
			TextView valueTextView = view.findViewById(R.id.row_value);
			ImageView iconView = view.findViewById(R.id.icon);

			labelTextView.setText(item.title);
			// subtitle is never assigned in this file, so the value column receives null, which
			// TextView shows as empty.
			valueTextView.setText(item.subtitle);
			iconView.setImageResource(item.iconRes);
			// The icon is tinted to the value text colour, so it follows the colours of the active
			// theme's row layout.
			iconView.setColorFilter(valueTextView.getCurrentTextColor());
			return view;
		}

		/**
		 * Header with an avatar and a title; initCardHeader sets avatarUrl only for a signed-in
		 * user.
		 */
		public class AccountHeaderCard extends CardHeader
		{
			public String avatarUrl;

			public AccountHeaderCard(Context context)
			{
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void setupInnerViewElements(ViewGroup group, View view)
			{
				if (view != null)
				{
					SimpleDraweeView htv = view.findViewById(R.id.card_header_ico);
					if (htv != null)
					{
						try
						{
							// An empty URL selects the default avatar drawable for the current
							// theme, while a non-empty one is loaded from its URI. Reusing the old
							// controller lets Fresco recycle it, and animated avatars are not
							// started automatically. Any failure here, such as from parsing, is
							// logged and the title is still set below.
							if (TextUtils.isEmpty(avatarUrl))
							{
								if (appContext.themeManager.isDark())
									htv.setController(
											Fresco.newDraweeControllerBuilder()
												.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark)
												.build())
												.setAutoPlayAnimations(false)
												.setOldController(htv.getController())
												.build());
								else
									htv.setController(
											Fresco.newDraweeControllerBuilder()
												.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light)
												.build())
												.setAutoPlayAnimations(false)
												.setOldController(htv.getController())
												.build());
							}
							else
							{					
								htv.setController(
										Fresco.newDraweeControllerBuilder()
											.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl))
											.build())
											.setAutoPlayAnimations(false)
											.setOldController(htv.getController())
											.build());
							}
						}
						catch (Exception ex)
						{
							AppLog.error(ex);
						}
					}

					TextView tv = view.findViewById(R.id.card_header_title);
					if (tv != null)
					{
						// mTitle holds the value given to setTitle in initCardHeader, either the
						// user name or the generic account label.
						tv.setText(mTitle);
						if (appContext.themeManager.isDark())
							tv.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						else
							tv.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					}
				}
			}
		}

		/**
		 * Data for one account row. The click handler is attached in the constructor and
		 * dispatches on action.
		 */
		public class AccountLinkItem extends DefaultListObject
		{
			public String title;
			public String subtitle;
			public int iconRes;
			public String action;

			public AccountLinkItem(Card card)
			{
				super(card);
				setClickAction();
			}

			public final void setClickAction()
			{
				setOnItemClickListener(new OnItemClickListener()
				{
					@Override
					public void onItemClick(LinearListView parent, View view, int position, ListObject object)
					{
						AccountLinkItem item = (AccountLinkItem) object;

						// Actions are matched by exact string and must equal the values assigned
						// in initChildren(). An unmatched action does nothing.
						if (item.action.equals("MESSAGE"))
						{
							Intent intent = new Intent(appContext, ForumMessageActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (item.action.equals("CONVERSATION"))
						{
							Intent intent = new Intent(appContext, ForumConversationActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (item.action.equals("SETTINGS"))
						{
							Intent intent = new Intent(appContext, ForumSettingsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (item.action.equals("PEOPLE"))
						{
							Intent intent = new Intent(appContext, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (item.action.equals("PROFILE"))
						{
							// Sign-in state is checked again at click time, so the profile opens
							// only for a user who is still signed in, with that user's name and
							// id.
							if (account.isSignedIn())
							{
								Intent intent = new Intent(appContext, ForumProfileActivity.class);
								intent.putExtra("ARG_MODULE_ID", moduleId);
								intent.putExtra("ARG_USER_NAME", account.user.userName);
								intent.putExtra("ARG_USER_ID", account.user.userId);
								appContext.startActivity(intent);
							}
						}
						else if (item.action.equals("SIGNIN"))
						{
							Intent intent = new Intent(appContext, ForumSignInActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							// Started from the host activity with request codes 3 (sign in) and 7
							// (sign up) rather than from the application context.
							getActivity().startActivityForResult(intent, 3);
						}
						else if (item.action.equals("SIGNUP"))
						{
							Intent intent = new Intent(appContext, ForumSignUpActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivityForResult(intent, 7);
						}
						else if (item.action.equals("SIGNOUT"))
						{
							// Asks for confirmation first; "no" only dismisses the dialog. The
							// cast below requires the host to be MainActivity.
							new MaterialAlertDialogBuilder(getActivity())
									.setIcon(android.R.drawable.ic_dialog_alert).setMessage(getString(R.string.sign_out_prompt))
									.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// The in-memory user and the stored name and password
											// are cleared before the reload, so the next load
											// cannot read the old credentials back from
											// preferences.
											account.user = null;
											appContext.preferences.setForumUserName(account, null);
											appContext.preferences.setForumPassword(account, null);
											// Sign-out runs in the background, and the module
											// reload is requested right away without waiting for
											// it to finish.
											new SignOutTask().execute();
											((MainActivity) getActivity()).reloadModule(true, false, moduleId);
										}
									}).setNegativeButton(getString(R.string.no), null).show();
						}
					}
				});

			}
		}
	}

	/**
	 * Forum-wide links card. Each row appears only when its feature flag is on, so with both flags
	 * off the card has a header and no rows.
	 */
	public class ForumLinksCard extends CardWithList
	{
		public List<ListObject> items;

		public ForumLinksCard(Context context)
		{
			super(context);
		}

		@Override
		public void initCard()
		{
		}

		@Override
		public int getChildLayoutId()
		{
			if (appContext.themeManager.isDark())
				return R.layout.forum_account_cardwithlist_item_dark;
			else
				return R.layout.forum_account_cardwithlist_item_light;
		}

		@Override
		public CardHeader initCardHeader()
		{
			ForumHeaderCard header = new ForumHeaderCard(getContext());
			// Only a fixed title is set here. avatarUrl is not assigned in this file, so the
			// header icon is hidden.
			header.setTitle(getString(R.string.forum));
			return header;
		}

		@Override
		public List<ListObject> initChildren()
		{
			// Example: people enabled and statistics disabled gives the single row PEOPLE.
			items = new ArrayList<>();

			if (account.isPeopleEnabled())
			{
				ForumLinkItem people = new ForumLinkItem(this);
				people.title = getString(R.string.people);
				people.action = "PEOPLE";
				people.iconRes = R.drawable.account_outline;
				items.add(people);
			}

			if (account.isStatisticsEnabled())
			{
				ForumLinkItem statistics = new ForumLinkItem(this);
				statistics.title = getString(R.string.statistics);
				statistics.action = "STATISTICS";
				statistics.iconRes = R.drawable.label_variant_outline;
				items.add(statistics);
			}

			return items;
		}

		@Override
		public View setupChildView(int index, ListObject object, View view, ViewGroup parent)
		{
			final ForumLinkItem item = (ForumLinkItem) object;
			TextView labelTextView = view.findViewById(R.id.row_label);
			TextView valueTextView = view.findViewById(R.id.row_value);
			ImageView iconView = view.findViewById(R.id.icon);

			labelTextView.setText(item.title);
			valueTextView.setText(item.subtitle);
			iconView.setImageResource(item.iconRes);
			iconView.setColorFilter(valueTextView.getCurrentTextColor());
			return view;
		}

		public class ForumHeaderCard extends CardHeader
		{
			public String avatarUrl;

			public ForumHeaderCard(Context context)
			{
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void setupInnerViewElements(ViewGroup group, View view)
			{
				if (view != null)
				{
					SimpleDraweeView htv = view.findViewById(R.id.card_header_ico);
					if (htv != null)
					{
						// An empty or null avatarUrl hides the icon view entirely instead of
						// showing a placeholder.
						if (TextUtils.isEmpty(avatarUrl))
						{
							htv.setVisibility(View.GONE);
						}
						else
						{
							try
							{
								htv.setController(
										Fresco.newDraweeControllerBuilder()
											.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl))
											.build())
											.setAutoPlayAnimations(false)
											.setOldController(htv.getController())
											.build());
							}
							catch (Exception ex)
							{
								AppLog.error(ex);
							}
						}
					}

					TextView tv = view.findViewById(R.id.card_header_title);
					if (tv != null)
					{
						tv.setText(mTitle);
						if (appContext.themeManager.isDark())
							tv.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						else
							tv.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					}
				}
			}
		}

		/**
		 * Data for one forum row, with the same fields as AccountLinkItem; clicks are matched on
		 * action.
		 */
		public class ForumLinkItem extends DefaultListObject
		{
			public String title;
			public String subtitle;
			public int iconRes;
			public String action;

			public ForumLinkItem(Card card)
			{
				super(card);
				setClickAction();
			}

			public final void setClickAction()
			{
				setOnItemClickListener(new OnItemClickListener()
				{
					@Override
					public void onItemClick(LinearListView parent, View view, int position, ListObject object)
					{
						ForumLinkItem item = (ForumLinkItem) object;

						// Matches the action strings assigned in initChildren; any other action
						// does nothing.
						if (item.action.equals("STATISTICS"))
						{
							Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (item.action.equals("PEOPLE"))
						{
							Intent intent = new Intent(appContext, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
					}
				});
			}
		}
	}

	/**
	 * The progress bar is shown on the UI thread, network work runs in doInBackground, and the
	 * cards are rebuilt on completion. onPostExecute ignores the Boolean result, so a failed load
	 * still shows cards built from whatever state account has.
	 */
	public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean>
	{
		@Override
		public void onPreExecute()
		{
			showProgress(ForumAccountFragment.this);
		}

		@Override
		public Boolean doInBackground(Void... params)
		{
			try
			{
				// Forum info is fetched only while it is missing, so later refreshes skip it.
				if (account.forumInfo == null)
					appContext.forumManager.loadForumInfo(moduleId);
				// The user is loaded only while it is null. If the manager is not logged in, it
				// first signs in with the name and password stored for this module.
				if (account.user == null)
				{
					if (!appContext.forumManager.isLoggedIn())
					{
						String userName = appContext.preferences.getForumUserName(account);
						String password = appContext.preferences.getForumPassword(account);

						appContext.forumManager.signIn(userName, password);
					}

					appContext.forumManager.loadUser(moduleId);
				}
				return true;
			}
			catch (Exception ex)
			{
				AppLog.error(ex);
				return false;
			}
		}

		@Override
		public void onProgressUpdate(Void... values)
		{
		}

		@Override
		public void onPostExecute(Boolean result)
		{
			// The fragment may have been detached while the task ran; touching views or getString
			// then would fail, so the results are dropped.
			if (!isAdded())
				return;
			// init() runs initCardHeader and initChildren against the current account, which is
			// why a new card is created here instead of reusing the old one.
			CardWithList card1 = new AccountLinksCard(appContext);
			card1.init();
			// The first load attaches the card. Later loads pass the new card to replaceCard() on
			// the existing view instead.
			if (accountCard.getCard() == null)
				accountCard.setCard(card1);
			else
				accountCard.replaceCard(card1);
			accountCard.setVisibility(View.VISIBLE);

			CardWithList card2 = new ForumLinksCard(appContext);
			card2.init();
			if (forumCard.getCard() == null)
				forumCard.setCard(card2);
			else
				forumCard.replaceCard(card2);
			forumCard.setVisibility(View.VISIBLE);
			// The search entry follows the loaded forum info and sign-in state.
			getActivity().invalidateOptionsMenu();

			// Fades out the bar that onPreExecute made visible.
			hideProgress(ForumAccountFragment.this);
		}
	}

	/**
	 * Signs the module out on a background thread; result keeps what signOut returned.
	 */
	public class SignOutTask extends BackgroundTask<Void, Void, Void>
	{
		public boolean result;

		@Override
		public void onPreExecute()
		{
		}

		@Override
		public Void doInBackground(Void... params)
		{
			result = appContext.forumManager.signOut(moduleId);
			// Runs after signOut whatever that call returned.
			appContext.forumManager.clearSession();
			return null;
		}

		@Override
		public void onProgressUpdate(Void... values)
		{
		}

		@Override
		public void onPostExecute(Void result)
		{
			try
			{
				if (!isAdded())
					return;
			}
			catch (Exception ex)
			{
				AppLog.error(ex);
			}
		}
	}

	/**
	 * Hides the bar once the fade ends; fadeOutProgress attaches this listener before starting the
	 * animation.
	 */
	public class HideProgressListener implements Animation.AnimationListener
	{
		public ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressbar)
		{
			this.progressBar = progressbar;
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			this.progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
		}
	}

	public static ForumModule getAccount(ForumAccountFragment fragment)
	{
		return fragment.account;
	}

	/**
	 * Called by LoadAccountTask when it completes; delegates to the fading hide.
	 */
	public static void hideProgress(ForumAccountFragment fragment)
	{
		fragment.fadeOutProgress();
	}

	/**
	 * Called by LoadAccountTask before its background work starts.
	 */
	public static void showProgress(ForumAccountFragment fragment)
	{
		fragment.setProgressVisible();
	}

	public static CardViewNative getAccountCard(ForumAccountFragment fragment)
	{
		return fragment.accountCard;
	}

	public static CardViewNative getForumCard(ForumAccountFragment fragment)
	{
		return fragment.forumCard;
	}
}
