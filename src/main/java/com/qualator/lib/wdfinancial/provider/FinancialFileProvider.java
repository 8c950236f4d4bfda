package com.qualator.lib.wdfinancial.provider;

import android.support.v4.content.FileProvider;

/**
 * Empty subclass; the plugin addresses it by the authority packageName +
 * ".wdfinancial.fileprovider".
 */
public class FinancialFileProvider extends FileProvider {

}
