// Stand-in for YSDK: a relation-chain result (unused by the plug-in).
package com.tencent.ysdk.module.user

class UserRelationRet
