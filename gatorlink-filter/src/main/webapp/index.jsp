UF_GatorLinkID: ${requestScope.UF_GatorLinkID}
