<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<p>message: <c:out value="${message}"/></p>
<p>audited by: <c:out value="${audited}"/></p>
</body></html>
