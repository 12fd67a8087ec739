// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the base of constant holders.
package com.eva.base.util;

public class Constants {
}
