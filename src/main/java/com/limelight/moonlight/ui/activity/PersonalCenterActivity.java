/*
 * Hosts the personal center: a side menu of sections, each shown as a fragment in one content
 * container. It also hosts login, register, forgot-password and account-security screens, which
 * fragments reach through the navigation interfaces. Section fragments are created once per
 * section and cached in an EnumMap. The auth screens are instead looked up by fixed fragment tags,
 * and showing one sets currentSection to null. Login completion saves the user and returns to user
 * info. Logout asks the equipment list to clear, logs out, and shows login.
 */
package com.limelight.moonlight.ui.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.limelight.R;
import com.limelight.moonlight.base.BaseActivity;
import com.limelight.moonlight.base.UserManager;
import com.limelight.moonlight.model.entity.UserInfo;
import com.limelight.moonlight.ui.fragment.ActivateExperienceCodeFragment;
import com.limelight.moonlight.ui.fragment.ForgetPasswordFragment;
import com.limelight.moonlight.ui.fragment.LoginFragment;
import com.limelight.moonlight.ui.fragment.OperationManualFragment;
import com.limelight.moonlight.ui.fragment.OrderDetailFragment;
import com.limelight.moonlight.ui.fragment.PersonalCenterAccountSecurityFragment;
import com.limelight.moonlight.ui.fragment.PersonalCenterUserInfoFragment;
import com.limelight.moonlight.ui.fragment.RealNameFragment;
import com.limelight.moonlight.ui.fragment.RegisterFragment;

import java.util.EnumMap;
import java.util.Map;

public class PersonalCenterActivity extends BaseActivity
        implements LoginFragment.LoginNavigation, RegisterFragment.RegisterNavigation,
        ForgetPasswordFragment.ForgetPasswordNavigation {
    private TextView btn_return;
    /**
     * Holds only the sections whose menu view exists in the layout.
     */
    private final Map menuViews = new EnumMap(PersonalCenterActivity.UserCenterSection.class);
    /**
     * Holds one fragment per section, reused on later visits until the activity is destroyed.
     */
    private final Map fragmentCache = new EnumMap(PersonalCenterActivity.UserCenterSection.class);
    private View selectedMenuView;
    /**
     * The section whose fragment is shown, or null while a tag-based auth screen is shown.
     */
    private PersonalCenterActivity.UserCenterSection currentSection = PersonalCenterActivity.UserCenterSection.USER_INFO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_user_center);
        this.initViews();
        // Starts at user info when logged in, otherwise at the login screen.
        if (UserManager.isLoggedIn()) {
            this.showSection(PersonalCenterActivity.UserCenterSection.USER_INFO);
        } else {
            this.showLoginFragment();
        }

    }

    public void initViews() {
        this.btn_return = (TextView) this.findViewById(R.id.btn_return);
        this.btn_return.setOnClickListener((view) -> {
            this.finish();
        });
        PersonalCenterActivity.UserCenterSection[] sections = PersonalCenterActivity.UserCenterSection.values();
        int count = sections.length;

        for (int i = 0; i < count; ++i) {
            PersonalCenterActivity.UserCenterSection section = sections[i];
            // A section with no menu view gets no listener and no map entry, so
            // updateMenuSelection ignores it.
            View menuView = this.findViewById(section.getMenuId());
            if (menuView != null) {
                menuView.setOnClickListener((view) -> {
                    this.showSection(section);
                });
                this.menuViews.put(section, menuView);
            }
        }

    }

    private void showSection(PersonalCenterActivity.UserCenterSection section) {
        this.updateMenuSelection(section);
        // Only USER_INFO requires login. When logged out, clicking it shows the login screen,
        // though its menu item is still highlighted first.
        if (section.requiresLogin() && !UserManager.isLoggedIn()) {
            this.showLoginFragment();
        } else if (section != this.currentSection || !this.fragmentCache.containsKey(section)) {
            Fragment fragment = (Fragment) this.fragmentCache.get(section);
            if (fragment == null) {
                fragment = section.createFragment();
                this.fragmentCache.put(section, fragment);
            }

            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_container, fragment, section.name());
            // commitAllowingStateLoss lets the commit run even after state was saved, but the
            // change can be lost if the activity is later restored.
            transaction.commitAllowingStateLoss();
            this.currentSection = section;
        }
    }

    private void updateMenuSelection(PersonalCenterActivity.UserCenterSection section) {
        View menuView = (View) this.menuViews.get(section);
        // With no menu view for the section, the previous highlight stays as it is.
        if (menuView == null) {
            return;
        }

        // Clearing the previous view keeps only one menu view selected and activated at a time.
        if (this.selectedMenuView != null) {
            this.selectedMenuView.setSelected(false);
            this.selectedMenuView.setActivated(false);
        }

        menuView.setSelected(true);
        menuView.setActivated(true);
        this.selectedMenuView = menuView;
    }

    protected void onDestroy() {
        super.onDestroy();
        this.fragmentCache.clear();
        this.menuViews.clear();
    }

    public void showLoginFragment() {
        this.updateMenuSelection(PersonalCenterActivity.UserCenterSection.USER_INFO);
        // Reuses a login fragment already registered under this tag, otherwise creates one. Like
        // every auth screen, it highlights USER_INFO.
        Fragment existingFragment = this.getFragmentManager().findFragmentByTag("personal_center_login");
        Fragment targetFragment = existingFragment instanceof LoginFragment ? existingFragment : new LoginFragment();
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_container, targetFragment, "personal_center_login");
        transaction.commitAllowingStateLoss();
        // With currentSection null, any later showSection call differs from it and replaces this
        // screen.
        this.currentSection = null;
    }

    public void showRegisterFragment() {
        this.updateMenuSelection(PersonalCenterActivity.UserCenterSection.USER_INFO);
        Fragment existingFragment = this.getFragmentManager().findFragmentByTag("personal_center_register");
        Fragment targetFragment = existingFragment instanceof RegisterFragment ? existingFragment : new RegisterFragment();
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_container, targetFragment, "personal_center_register");
        transaction.commitAllowingStateLoss();
        this.currentSection = null;
    }

    public void showForgetPasswordFragment() {
        this.updateMenuSelection(PersonalCenterActivity.UserCenterSection.USER_INFO);
        Fragment existingFragment = this.getFragmentManager().findFragmentByTag("personal_center_forget");
        Fragment targetFragment = existingFragment instanceof ForgetPasswordFragment ? existingFragment : new ForgetPasswordFragment();
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_container, targetFragment, "personal_center_forget");
        transaction.commitAllowingStateLoss();
        // Null here too, so choosing a section again always swaps the screen out.
        this.currentSection = null;
    }

    public void showAccountSecurityFragment() {
        this.updateMenuSelection(PersonalCenterActivity.UserCenterSection.USER_INFO);
        Fragment existingFragment = this.getFragmentManager().findFragmentByTag("personal_center_account_security");
        Fragment targetFragment = existingFragment instanceof PersonalCenterAccountSecurityFragment ? existingFragment : new PersonalCenterAccountSecurityFragment();
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_container, targetFragment, "personal_center_account_security");
        transaction.commitAllowingStateLoss();
        this.currentSection = null;
    }

    public void showUserInfoFragment() {
        this.showSection(PersonalCenterActivity.UserCenterSection.USER_INFO);
    }

    public void onLoginCompleted(UserInfo userInfo) {
        // The user is saved before showing user info, so that section's login requirement is met.
        UserManager.saveUserInfo(userInfo);
        this.showUserInfoFragment();
    }

    public void onLogout() {
        EquipmentListActivity.requestClearOnLogout(this);
        UserManager.logout();
        this.showLoginFragment();
    }

    /**
     * Each constant ties a menu view id and a login requirement to a factory for its fragment.
     * initViews walks the constants in declaration order.
     */
    private static enum UserCenterSection {
        USER_INFO(R.id.menu_user_info, true) {
            Fragment createFragment() {
                return new PersonalCenterUserInfoFragment();
            }
        },
        REDEEM_COINS(R.id.menu_redeem_coins, false) {
            Fragment createFragment() {
                return new ActivateExperienceCodeFragment();
            }
        },
        BILL_DETAIL(R.id.menu_bill_detail, false) {
            Fragment createFragment() {
                return new OrderDetailFragment();
            }
        },
        OPERATION_MANUAL(R.id.menu_operation_manual, false) {
            Fragment createFragment() {
                return new OperationManualFragment();
            }
        },
        REAL_NAME(R.id.menu_real_name, false) {
            Fragment createFragment() {
                return new RealNameFragment();
            }
        };

        private final int menuId;
        private final boolean requiresLogin;

        private UserCenterSection(int menuId, boolean requiresLogin) {
            this.menuId = menuId;
            this.requiresLogin = requiresLogin;
        }

        int getMenuId() {
            return this.menuId;
        }

        boolean requiresLogin() {
            return this.requiresLogin;
        }

        abstract Fragment createFragment();
    }
}
