/*
 * Builds one combined menu tree for a set of role ids and checks role membership, reading roles
 * and menus from the shared CacheManager caches keyed "ApplicationRole" and "ApplicationMenu".
 * getMenusForRoles looks up each role and folds its menu ids into one result list through
 * mergeMenu. mergeMenu recurses into sub-tabs and sub-menus, so a menu reached from several roles
 * appears once with its children merged. hasRole matches by role name rather than by id. Every
 * method needs those caches registered under those keys beforehand.
 */
package com.vs.eva.gaelibrary.util;

import com.eva.base.authentication.MenuItem;
import com.eva.base.authentication.UserRole;
import com.eva.base.cache.CacheManager;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.util.CollectionUtils;
import com.vs.eva.gaelibrary.app.role.ApplicationRoleCache;
import com.vs.eva.gaelibrary.app.role.GAEApplicationRole;
import com.vs.eva.gaelibrary.user.menu.ApplicationMenuCache;
import com.vs.eva.gaelibrary.user.menu.GAEApplicationMenu;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MenuRoleUtil {
  private static final Logger LOGGER = LoggerFactory.getLogger(MenuRoleUtil.class.getName());

  /**
   * Returns null for a null or empty id list, but an empty list when ids are given and none
   * resolve to a configured role. Example: role A with menus [1,2], then role B with [2,3], gives
   * [1,2,3]; menu 2 keeps a single entry and role B's children of it are merged into that entry.
   */
  public static List<MenuItem> getMenusForRoles(List<String> role_ids) {
    if (role_ids == null || role_ids.isEmpty())
      return null;
    CacheManager instance = CacheManager.getInstance();
    ApplicationMenuCache<GAEApplicationMenu> applicationMenusCache = (ApplicationMenuCache<GAEApplicationMenu>) instance.getCache("ApplicationMenu");
    ApplicationRoleCache<GAEApplicationRole> applicationRolesCache = (ApplicationRoleCache<GAEApplicationRole>) instance.getCache("ApplicationRole");
    List<MenuItem> resultantMenu = new ArrayList<>();
    for (String roleName : role_ids) {
      GAEApplicationRole applicationRole = applicationRolesCache.get(roleName);
      if (null == applicationRole) {
        LOGGER.warn("Application Role is not configured for Role ID : " + roleName);
        continue;
      }
      LOGGER.info("Application Role for Role ID : " + roleName + " is " + applicationRole.getRoleName());
      LOGGER.info("Application Menu for Role ID : " + roleName + " is " + CollectionUtils.sizeOf(applicationRole.getMenus()));
      // Passes the non-null result list with no ancestor, so mergeMenu's build-and-attach branch,
      // which needs an ancestor, is not taken at this level.
      mergeMenu(resultantMenu, applicationRole.getMenus(), null, applicationMenusCache);
    }
    return resultantMenu;
  }

  // Merges the menus for the given ids into the current set; a missing set is built and attached to the ancestor.
  private static void mergeMenu(List<MenuItem> currentMenuSet, List<Long> newMenuIds, MenuItem ancestorMenu, ApplicationMenuCache<GAEApplicationMenu> applicationMenusCache) {
    // With nothing to merge, the current set, even a null one, stays as it is.
    if (null == newMenuIds || newMenuIds.isEmpty()) {
      return;
    }
    // Only reached from a recursive call whose parent entry has no child list yet. The new list is
    // attached to that parent, as sub-tabs when it is a tab and as sub-menus otherwise, because
    // reassigning the parameter would not reach the caller.
    if (currentMenuSet == null) {
      LOGGER.debug("Current Application Menu is not null, Hence creating a new menu set");
      currentMenuSet = new ArrayList<>();
      GAEApplicationMenu menu = null;
      for (Long menu_id : newMenuIds) {
        menu = applicationMenusCache.get(menu_id);
        if (null == menu) {
          LOGGER.warn("Application Menu is not available for the menu id:: {}", menu_id);
          continue;
        }
        currentMenuSet.add(menu);
      }
      LOGGER.debug("Adding submenus for the ancestor menu {}, with size of {}", ancestorMenu.getDisplayName(), currentMenuSet.size());
      if (ancestorMenu.isTab())
        ancestorMenu.setSubTabs(currentMenuSet);
      else
        ancestorMenu.setSubMenus(currentMenuSet);
      return;
    }
    for (Long menu_id : newMenuIds) {
      GAEApplicationMenu appMenu = applicationMenusCache.get(menu_id);
      if (null == appMenu) {
        LOGGER.warn("Application Menu is not available for the menu id:: {}", menu_id);
        continue;
      }
      // Matching uses MenuItem equality, so a menu already present from an earlier role is not
      // added twice. Instead, its child ids are merged into the existing entry's child list, with
      // sub-tabs checked before sub-menus.
      if (currentMenuSet.contains(appMenu)) {
        for (MenuItem currentAppMenu : currentMenuSet) {
          if (currentAppMenu.equals(appMenu)) {
            if (appMenu.getSubTabs() != null && appMenu.getSubTabs().size() > 0) {
              mergeMenu(currentAppMenu.getSubTabs(), appMenu.getSubTabIds(), currentAppMenu, applicationMenusCache);
            } else if (appMenu.getSubMenus() != null && appMenu.getSubMenus().size() > 0) {
              mergeMenu(currentAppMenu.getSubMenus(), appMenu.getSubMenuIds(), currentAppMenu, applicationMenusCache);
            }
          }
        }
      } else {
        // A menu with child ids gets its children: the recursive call builds a missing child list
        // from the ids, or adds any child referenced by id but not yet present in it.
        if (appMenu.getSubTabIds() != null && appMenu.getSubTabIds().size() > 0) {
          LOGGER.debug("Current menuset {}, does not contains the menu, hence construcing for ids {}", appMenu.getDisplayName(), appMenu.getSubTabIds());
          mergeMenu(appMenu.getSubTabs(), appMenu.getSubTabIds(), appMenu, applicationMenusCache);
        } else if (appMenu.getSubMenuIds() != null && appMenu.getSubMenuIds().size() > 0) {
          LOGGER.debug("Current menuset {}, does not contains the menu, hence construcing for ids {}", appMenu.getDisplayName(), appMenu.getSubMenuIds());
          mergeMenu(appMenu.getSubMenus(), appMenu.getSubMenuIds(), appMenu, applicationMenusCache);
        }
        // Appended only after its children have been filled in by the recursive call above.
        currentMenuSet.add(appMenu);
      }
    }
  }

  /**
   * True as soon as any resolvable id's role name equals role_name under the null-safe
   * StringUtils.equals, and ids that are not cached are skipped with a warning. Example: for ids
   * [r1, r2] where r1 is not cached and r2's role is named ADMIN, checking ADMIN gives true. A
   * null id list gives false before any lookup.
   */
  @SuppressWarnings("unchecked")
  public static boolean hasRole(List<String> role_ids, String role_name) {
    ApplicationRoleCache<GAEApplicationRole> applicationRolesCache = (ApplicationRoleCache<GAEApplicationRole>) (CacheManager
        .getInstance().getCache("ApplicationRole"));
    UserRole applicationRole = null;
    if (null == role_ids) {
      LOGGER.warn("Role Ids is empty for checking the role {}", role_name);
      return false;
    }
    for (String role_id : role_ids) {
      applicationRole = applicationRolesCache.get(role_id);
      if (null == applicationRole) {
        LOGGER.warn("Application Role is not available for the id:: {}", role_id);
        continue;
      }
      LOGGER.debug("Checking Application Role {}, {}", role_name, applicationRole.getRoleName());
      if (StringUtils.equals(applicationRole.getRoleName(), role_name)) {
        return true;
      }
    }
    LOGGER.info("Application Menu is not available for the menu id:: {}", role_name);
    return false;
  }
  
  /**
   * Returns whatever the menu cache reports as all menus, and any exception from the cache
   * propagates to the caller.
   */
  public static List<GAEApplicationMenu> getMenuList() throws Exception {
    ApplicationMenuCache<GAEApplicationMenu> menusCache = (ApplicationMenuCache<GAEApplicationMenu>) (CacheManager
        .getInstance().getCache("ApplicationMenu"));
    return menusCache.getAllMenus();
  }

  public static List<GAEApplicationRole> getRolesList() throws Exception {
    ApplicationRoleCache<GAEApplicationRole> rolesCache = (ApplicationRoleCache<GAEApplicationRole>) (CacheManager
        .getInstance().getCache("ApplicationRole"));
    return rolesCache.getAllRoles();
  }
}
