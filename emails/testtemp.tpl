Dear {name},
Your news of {subject}.

Kind regards
