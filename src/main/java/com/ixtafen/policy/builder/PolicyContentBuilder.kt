/*
 * Builds a policy or terms document as a string by loading one of four raw resources and filling
 * in its placeholders. Setters record the account, region flag, colors, contact email and content
 * type. create combines them: the region flag and the type pick the resource, then the account
 * name, both colors and an optional email are substituted. Setters may be called in any order, but
 * create needs an account name from one of the account setters.
 */
package com.ixtafen.policy.builder

import android.content.Context
import android.graphics.Color
import androidx.annotation.IntDef
import com.ixtafen.policy.EwPolicySDK.PolicyAccount
import com.ixtafen.policy.R
import com.ixtafen.policy.exception.EwPolicyException
import com.ixtafen.policy.util.PolicyColorUtil
import com.ixtafen.policy.util.PolicyFileUtil

/**
 * 隐私条款建造者
 */
class PolicyContentBuilder(private val context: Context) {

    companion object {
        /**
         * 隐私政策
         */
        const val PRIVACY_POLICY = 1

        /**
         * 服务协议
         */
        const val TERMS_OF_SERVICE = 2
    }

    @Retention(AnnotationRetention.RUNTIME)
    @IntDef(PRIVACY_POLICY, TERMS_OF_SERVICE)
    annotation class ContentType

    private var account: PolicyAccount? = null
    private var customAccount: String? = null
    private var isCNAccount = false
    private var email: String? = null
    private var textColor = 0x3D3D3D
    private var bgColor = Color.WHITE
    @ContentType
    private var type: Int = PRIVACY_POLICY

    fun setTextColor(colorValue: Int): PolicyContentBuilder {
        textColor = colorValue
        return this
    }

    fun setBackgroundColor(colorValue: Int): PolicyContentBuilder {
        bgColor = colorValue
        return this
    }

    fun setPolicyAccount(account: PolicyAccount): PolicyContentBuilder {
        this.account = account
        // isCNAccount is shared with setCustomPolicyAccount, so whichever of the two runs last
        // decides the region.
        isCNAccount = PolicyAccount.MAINLAND_CHINA == account
        return this
    }

    @Deprecated("改用setCustomPolicyAccount带是否国内参数的方法", ReplaceWith("setCustomPolicyAccount(account,email,false)"))
    fun setCustomPolicyAccount(account: String, email: String): PolicyContentBuilder {
        return setCustomPolicyAccount(account, email, false)
    }

    fun setCustomPolicyAccount(account: String, email: String, isCNAccount: Boolean): PolicyContentBuilder {
        customAccount = account
        this.email = email
        this.isCNAccount = isCNAccount
        return this
    }

    @Deprecated("改用setCustomPolicyAccount方法", ReplaceWith("setCustomPolicyAccount(account,email,true)"))
    fun setCustomCNPolicyAccount(account: String, email: String, briefAccount: String): PolicyContentBuilder {
        return setCustomPolicyAccount(account, email, true)
    }

    /**
     * create compares only against PRIVACY_POLICY, so any other value selects the terms resource.
     */
    fun setContentType(@ContentType type: Int): PolicyContentBuilder {
        this.type = type
        return this
    }

    fun create(): String {
        val account = account
        // A custom account name wins over the PolicyAccount name whatever the setter order; with
        // neither set, create throws EwPolicyException.
        val accountName = customAccount ?: account?.accountName ?: throw EwPolicyException("未配置PolicyAccount或CustomPolicyAccount属性，以便设置隐私条款的账户主体")
        var content = if (isCNAccount) {
            if (type == PRIVACY_POLICY) {
                // A null file read becomes an empty string, so create returns empty text instead
                // of failing.
                PolicyFileUtil.readRawFile(context, R.raw.ew_policy_cn_policy).orEmpty().replace("[ixtafen]", accountName)
            } else {
                PolicyFileUtil.readRawFile(context, R.raw.ew_policy_cn_terms).orEmpty().replace("[ixtafen]", accountName)
            }
        } else {
            if (type == PRIVACY_POLICY) {
                PolicyFileUtil.readRawFile(context, R.raw.ew_policy_gp_policy).orEmpty().replace("[ixtafen]", accountName)
            } else {
                PolicyFileUtil.readRawFile(context, R.raw.ew_policy_gp_terms).orEmpty().replace("[ixtafen]", accountName)
            }
        }
        content = content.replace("[ewForeColor]", PolicyColorUtil.transferColor(textColor))
            .replace("[ewBgColor]", PolicyColorUtil.transferColor(bgColor))
        // With no email set, the contact address already in the resource stays unchanged.
        email?.let {
            content = content.replace("Privacy@ixtafen.cc", it)
        }
        return content
    }

}
