/*
 * Empty FileProvider subclass; all behaviour comes from FileProvider itself.
 */
package com.qualator.lib.wdfinancial.provider;

import androidx.core.content.FileProvider;

public class FinancialFileProvider extends FileProvider {

}
