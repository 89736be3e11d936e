package com.hs.frmwk.util.io;

import java.io.File;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.oro.io.Perl5FilenameFilter;

/**
 * Perl5フィルタでファイルリストを取得する際に件数制限を行うクラス
 * 上限ファイル個数を制限し、内部マッチカウント数を初期状態にリセットするメソッドを備えています。
 * @see org.apache.avalon.framework.activity.Initializable
 */
public class LimitedPerl5FilenameFilter extends Perl5FilenameFilter implements Initializable {

	/** 上限ファイル数 */
	private int maxMatchCount = 0;

	/** 内部カウント数 */
	private int matchCount = 0;

	/**
	 * コンストラクタ ( 親クラス引数と内部カウント数上限を引数とする )
	 * @param regex        正規表現
	 * @param options      Perl5Compilerで使用されるオプション
	 * @param maxMatchCount 内部カウント数上限
	 */
	public LimitedPerl5FilenameFilter(String regex, int options, int maxMatchCount) {
		super(regex, options);
		this.maxMatchCount = maxMatchCount;
	}

	/**
	 * コンストラクタ ( 親クラス引数 )
	 * @param regex    正規表現
	 * @param options  Perl5Compilerで使用されるオプション
	 */
	public LimitedPerl5FilenameFilter(String regex, int options) {
		// No limit is given, so maxMatchCount stays 0 and every match is accepted.
		super(regex, options);
	}

	/**
	 * コンストラクタ ( 親クラス引数 )
	 * @param regex    正規表現
	 */
	public LimitedPerl5FilenameFilter(String regex) {
		super(regex);
	}

	/**
	 * コンストラクタ
	 */
	public LimitedPerl5FilenameFilter() {
	}

	/**
	 * 内部カウント数をリセットする
	 * <P>Initializable インタフェースに定義される初期化メソッドです。
	 */
	public void initialize() { 
		// Nothing else resets the count. A reused filter must be initialized before each listing,
		// or it keeps rejecting once the limit was reached.
		matchCount = 0;
	}

	/**
	 * 内部カウント数上限設定メソッド
	 * @param  maxMatchCount 内部カウント数上限
	 */
	public void setMaxMatchCount(int maxMatchCount) {
		this.maxMatchCount = maxMatchCount;
	}

	/**
	 * 内部カウント数上限取得メソッド
	 * @return 内部カウント数上限
	 */
	public int getMaxMatchCount() { 
		return maxMatchCount; 
	}

	/**
	 * 指定された DirectoryとFilename が正規表現とマッチするかのチェック
	 */
	public boolean accept(File dir, String filename) {
		boolean accepted = false;
		// Only accepted names use up the limit. Once matchCount reaches maxMatchCount, every name
		// is rejected without running the pattern. A limit of 0 or less means no limit and no
		// counting.
		if (maxMatchCount > 0) {
			if (matchCount < maxMatchCount) {
				accepted = super.accept(dir, filename);
				if (accepted) matchCount++;
			} // Over maxMatch. return false;
		} else { // If there is no specified Max count. check all files.
			accepted = super.accept(dir, filename);
		}
		return accepted;
	}

	/**
	 * 指定された Abstract Pathnameが正規表現とマッチするかのチェック
	 */
	public boolean accept(File pathname) {
		// Shares matchCount with the other accept overload.
		boolean accepted = false;
		if (maxMatchCount > 0) {
			if (matchCount < maxMatchCount) {
				accepted = super.accept(pathname);			
				if (accepted) matchCount++;
			} // Over maxMatch. return false;
		} else { // If there is no specified Max count. check all files.
			accepted = super.accept(pathname);
		}
		return accepted;
	}
}
